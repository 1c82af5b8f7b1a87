/*
 * Maps the two depository financial institution qualifier codes to constants.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
@AllArgsConstructor @Accessors(fluent = true) @Getter
public enum DfiQualifier implements EdiQualifier {
    ABA     ("01", "ABA transit routing number incl. check digits"),
    CANADIAN("04", "Canadian bank branch and institution number")
    ;
    private final String ediValue;
    private final String desc;

    /**
     * Matches case-insensitively against each code. Because "01" is compared exactly as a string,
     * "1" returns null, as do null and unknown codes.
     */
    public static DfiQualifier fromEdi(String ediCode) {
        for (var v: values())
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        return null;
    }
}
