/*
 * Holds the one modifier qualifier, HCPCS_MODIFIER with code "HC", and resolves codes to it
 * through fromEdi; isMedicalCode reports true for it.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Model for modifier types; currently only HCPCS modifiers.
 *
 */
@Slf4j
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum ModifierType implements EdiQualifier {
    HCPCS_MODIFIER("HC", "HCPCS Modifier", "Health Care Financing Administration Common Procedural Coding System");

    private final String ediValue;
    private final String desc;
    private final String longDesc;

    static public ModifierType fromEdi(String ediCode) {
        for (ModifierType v : ModifierType.values()) {
            // Matching ignores case, so "hc" and "HC" both return HCPCS_MODIFIER; null or any
            // other input falls through to null.
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }

    @Override
    public boolean isMedicalCode() {
        return true;
    }
}
