/*
 * Maps ambulance patient-condition codes used in EDI elements to constants with readable
 * descriptions; Lombok generates the fluent ediValue() and desc() accessors and the constructor
 * the constants call.
 */
package hdi.model.claim.ambulance;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum AmbulanceConditionCode implements EdiQualifier {
    HOSPITAL("01", "Patient was admitted to a hospital"),
    STRETCHER("04", "Patient was moved by stretcher"),
    UNCONSCIOUS("05", "Patient was unconscious or in shock"),
    EMERGENCY("06", "Patient was transported in an emergency situation"),
    RESTRAINED("07", "Patient had to be physically restrained"),
    HEMORR("08", "Patient had visible hemorrhaging"),
    MEDICALLY_NECESSARY("09", "Ambulance service was medically necessary"),
    CONFINED_TO_BED("12", "Patient is confined to a bed or chair");

    private final String ediValue;
    private final String desc;
    
    /**
     * Scans the constants in declaration order and returns the first whose code equals the input
     * ignoring case, so "01" yields HOSPITAL; an unknown or null input returns null.
     */
    public static AmbulanceConditionCode fromEdi(String ediCode) {
        for (var v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }
}
