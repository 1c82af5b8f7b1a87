/*
 * Maps the four supported X12 transaction set numbers to constants. fromEdi resolves a number such
 * as "837" to CLAIM by scanning values() in declaration order.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration list of supported transaction set types in
 * the hierarchical healthcare transactions section of the
 * data model.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum TransactionSetType implements EdiQualifier {
    CLAIM("837", "Health Care Claim"),
    CLAIM_STATUS("277", "Health Care Claim Status"),
    PAYMENT("835", "Health Care Claim Payment/Advice"),
    MEMBER_COVERAGE("834", "Benefit Enrollment and Maintenance");

    private final String ediValue;
    private final String desc;

    public static TransactionSetType fromEdi(String ediCode) {
        for (TransactionSetType v : TransactionSetType.values()) {
            // No constant has a null code, so this check changes nothing; an unlisted set such as
            // "999", or null, returns null.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }
}
