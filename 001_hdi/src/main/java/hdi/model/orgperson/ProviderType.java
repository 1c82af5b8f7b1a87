/*
 * Maps provider type codes found in EDI to constants that carry a display description. fromEdi
 * turns a raw code into a constant, and ediValue and desc read it back.
 */
package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
public enum ProviderType implements EdiQualifier {
    BILLING("BI", "Billing"),
    PERFORMING("PE", "Performing"),
    ATTENDING("AT", "Attending"),
    ASSISTANT_SURGEON("AS", "Assistant Surgeon");

    private final String ediValue;
    private final String desc;

    /**
     * Case-insensitive match on the EDI code; an unknown or null code returns null rather than
     * throwing.
     */
    public static ProviderType fromEdi(String ediCode) {
        for (ProviderType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }

    ProviderType(final String ediValue, final String desc) {
        this.ediValue = ediValue;
        this.desc = desc;
    }
}
