/*
 * Maps EDI ambulance transport-reason codes to constants with readable descriptions, using the
 * same Lombok-generated fluent accessors and constructor as the condition-code enum.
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
public enum AmbulanceTransportReason implements EdiQualifier {
    NEAREST_FACILITY("A", "Patient was transported to nearest facility for care of symptoms, complaints, or both"),
    RESIDENTIAL_FACILITY("618", "patient was transferred to a residential facility"),
    PHYSICIAN("B", "Patient was transported for the benefit of a preferred physician"),
    FAMILY_MEMBER("C", "Patient was transported for the nearness of family members"),
    SPECIALIST("D", "Patient was transported for the care of a specialist or for availability of specialized equipment"),
    REHAB("E", "Patient Transferred to Rehabilitation Facility");

    private final String ediValue;
    private final String desc;

    /**
     * Does a linear, case-insensitive search by code, so "b" resolves to PHYSICIAN and "618" to
     * RESIDENTIAL_FACILITY, while an unrecognised or null code returns null, which callers need to
     * check for.
     */
    public static AmbulanceTransportReason fromEdi(String ediCode) {
        for (var v : values()) {
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) return v;
        }
        return null;
    }
}
