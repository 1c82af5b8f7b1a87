/*
 * Maps the STC03 action code to an ACCEPT, REJECT or NONE constant, and exposes each constant's
 * EDI value.
 */
package hdi.model.status;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.WordStringUtils;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Slf4j
public enum StatusActionType implements EdiQualifier {
    REJECT("U"),
    ACCEPT("WQ"),
    NONE("99999");

    @Getter
    @Accessors(fluent = true)
    private final String ediValue;

    @Override
    public String desc() {
        return WordStringUtils.enumNameToDesc(this);
    }

    /**
     * Matches case-insensitively against each constant's EDI value, so "wq" yields ACCEPT; null or
     * unmatched input returns null rather than NONE.
     */
    public static StatusActionType fromEdi(String ediCode) {
        for (StatusActionType v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }
}
