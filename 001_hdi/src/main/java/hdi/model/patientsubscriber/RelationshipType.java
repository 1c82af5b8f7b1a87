package hdi.model.patientsubscriber;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor @Accessors(fluent = true) @Getter
@SuppressWarnings("unused")
public enum RelationshipType implements EdiQualifier {
    SPOUSE       ("1",   "Spouse"),
    CHILD        ("19",  "Child"),
    EMPLOYEE     ("20",  "Employee"),
    UNKNOWN      ("21",  "Unknown"),
    ORGAN_DONOR  ("39",  "Organ Donor"),
    CADAVER_DONOR("40",  "Cadaver Donor"),
    LIFE_PARTNER ("53",  "Life Partner"),
    OTHER        ("G8",  "Other"),
    SELF         ("18",  "Self");

    private final String code;
    private final String desc;

    @Override
    public String ediValue() {
        return code;
    }

    /**
     * Codes are matched exactly and case-sensitively. Any unlisted, blank or null code falls back
     * to UNKNOWN rather than null.
     */
    public static RelationshipType fromEdi(String ediCode) {
        // Strips one leading zero so "01" matches SPOUSE's "1"; only one zero is removed, so "001"
        // falls through to UNKNOWN.
        ediCode = StringUtils.removeStart(ediCode, "0");
        for (var v: values())
            if (v.code.equals(ediCode))
                return v;
        return RelationshipType.UNKNOWN;
    }
}
