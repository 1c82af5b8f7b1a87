/*
 * Checks that the claim validator reports a missing principal diagnosis. A claim parsed from the
 * sample 837 professional file first yields no required-code issues. With its principal ICD-10
 * diagnoses removed, it yields exactly one issue, which points at the diags field, the HI segment
 * and that qualifier.
 */
package hdi.edi.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.TransactionType;
import hdi.model.claim.Claim;
import hdi.model.enumtype.DiagType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClaimValidatorTest {

    @Test
    void missingPrincipalDiagnosisIsReported() {
        Claim claim = new EdiParser(new File("src/test/resources/edi/837p.edi")).parse().claims().get(0);
        ClaimValidator validator = new ClaimValidator();

        // The clean baseline shows that the single issue found later comes only from the removal.
        assertEquals(List.of(), codeIssues(validator.validate(claim, TransactionType.PROF)));

        claim.diags().removeIf(d -> d.subType() == DiagType.ICD_10_PRINCIPAL);
        List<ValidationIssue> issues = codeIssues(validator.validate(claim, TransactionType.PROF));

        assertEquals(1, issues.size());
        assertEquals("diags", issues.get(0).fieldName());
        assertEquals("HI", issues.get(0).edi());
        assertEquals(DiagType.ICD_10_PRINCIPAL, issues.get(0).ediQualifier());
    }

    private static List<ValidationIssue> codeIssues(List<ValidationIssue> issues) {
        return issues.stream().filter(i -> i.issueType() == IssueType.REQUIRED_CODE).toList();
    }
}
