/*
 * Maps OpenEDI standard ids to the supported input standards, each constant carrying its id.
 */
package hdi.edi.openedi;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum InputStandardType {
    EDI("X12"),
    NCPDP("TELCO");

    private final String openEdiId;

    /**
     * Matching ignores case, so telco gives NCPDP. Null or unknown ids throw
     * IllegalArgumentException.
     */
    public static InputStandardType fromOpenEdiId(String openEdiStandardId) {
        for (InputStandardType v : InputStandardType.values()) {
            if ( StringUtils.equalsIgnoreCase(openEdiStandardId, v.openEdiId) ) {
                return v;
            }
        }
        throw new IllegalArgumentException("Invalid OpenEDI standard Id:" + openEdiStandardId);
    }
}
