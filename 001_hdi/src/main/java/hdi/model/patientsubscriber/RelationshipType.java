/*
 * Maps subscriber relationship codes to enum constants, and resolves every input, known or not, to
 * some constant.
 */
package hdi.model.patientsubscriber;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor @Accessors(fluent = true) @Getter
@SuppressWarnings("unused")
public enum RelationshipType implements EdiQualifier {
    SPOUSE       ("01",  "Spouse"),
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

    /**
     * Supplies the EdiQualifier code from the field named code, since Lombok here would generate
     * code(), not ediValue().
     */
    @Override
    public String ediValue() {
        return code;
    }

    public static RelationshipType fromEdi(String ediCode) {
        // Pads to two characters so "1" (stored by older versions) matches SPOUSE's "01"; "001"
        // falls through to UNKNOWN.
        ediCode = StringUtils.leftPad(ediCode, 2, '0');
        // Comparison is exact and case-sensitive, so "g8" does not match OTHER and falls to
        // UNKNOWN. A null input stays null after padding and also ends at UNKNOWN.
        for (var v: values())
            if (v.code.equals(ediCode))
                return v;
        return RelationshipType.UNKNOWN;
    }
}
