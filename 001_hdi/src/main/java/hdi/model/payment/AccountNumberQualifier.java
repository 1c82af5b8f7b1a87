/*
 * Maps the two EDI account number qualifiers to constants.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
@AllArgsConstructor @Accessors(fluent = true) @Getter
public enum AccountNumberQualifier implements EdiQualifier {
    DEMAND_DEPOSIT("DA", "Demand deposit"),
    SAVINGS       ("SG", "Savings")
    ;
    private final String ediValue;
    private final String desc;

    /**
     * Matches case-insensitively, so "da" gives DEMAND_DEPOSIT. A null, blank or unknown code
     * returns null. The non-null check on each constant's code skips any constant that has no
     * code.
     */
    public static AccountNumberQualifier fromEdi(String ediCode) {
        for (var v: values())
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        return null;
    }
}
