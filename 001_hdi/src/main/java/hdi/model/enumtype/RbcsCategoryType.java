package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * This enum is used to differentiate the 3 types of categories.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum RbcsCategoryType implements EdiQualifier {
    /**
     * The codes are short lowercase tags, not X12 qualifiers, and ediValue() returns them
     * unchanged.
     */
    RBCS_CATEGORY("rbcs-cat", "Category"),
    RBCS_SUB_CATEGORY("rbcs-subcat", "Sub-category"),
    RBCS_FAMILY("rbcs-fam", "Family");

    private final String code;
    private final String desc;

    /**
     * No field is named ediValue, so this method supplies the interface value.
     */
    @Override
    public String ediValue() {
        // The code serves as the EDI value
        return code;
    }
}
