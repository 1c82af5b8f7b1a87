/*
 * Holds one validation finding about an EDI field, with Lombok generating fluent getters, setters,
 * equals and hashCode. The constructors copy identifying details from a DictField when one is
 * given, or keep only a bare name. createMaxItemsIssue builds a NUMBER_OF_ITEMS issue that also
 * carries the observed count and qualifier, and toTabbedString renders one line for tab-separated
 * output.
 */
package hdi.edi.validation;

import hdi.edi.dict.DictField;
import hdi.edi.qualifier.EdiQualifier;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class ValidationIssue {

    private String message;
    private String edi;
    private String loop;
    private IssueType issueType;
    private String fieldName;
    private String fieldDesc;

    private Integer maxNumberOfItems;
    private Integer actualNumberOfItems;
    private EdiQualifier ediQualifier;

    public ValidationIssue(IssueType issueType, DictField field) {
        this(issueType, field, null);
    }

    /**
     * With a null field only fieldName comes from name, so edi, loop and fieldDesc stay null.
     */
    public ValidationIssue(IssueType issueType, DictField field, String name) {
        if (field != null) {
            this.fieldName = field.field().getName();
            this.edi = field.getEdiStr(true);
            this.loop = field.loop();
            this.fieldDesc = field.desc();
        } else {
            this.fieldName = name;
        }
        this.issueType = issueType;
    }

    /**
     * Adds the actual count and qualifier to the field details taken by the two-argument
     * constructor.
     */
    public static ValidationIssue createMaxItemsIssue(DictField field, int actualNumberOfItems, EdiQualifier ediQualifier) {
        ValidationIssue issue = new ValidationIssue(IssueType.NUMBER_OF_ITEMS, field);

        issue.actualNumberOfItems(actualNumberOfItems);
        issue.ediQualifier(ediQualifier);
        return issue;
    }

    public String toTabbedString() {
        // String.format prints a null field as "null", so an issue built without a field gives
        // "TYPE\tnull\tname".
        return String.format("%s\t%s\t%s", issueType, edi, fieldName);
    }
}
