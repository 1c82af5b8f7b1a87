/*
 * Maps the X12 entity type qualifier ("1" for Individual, "2" for Business) to a constant, and
 * back through ediValue().
 */
package hdi.model.orgperson;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.experimental.Accessors;

public enum EntityType implements EdiQualifier {
    BUSINESS("2", "Business"),
    INDIVIDUAL("1", "Individual");

    @Getter
    @Accessors(fluent = true)
    private final String code;

    @Getter
    @Accessors(fluent = true)
    private final String desc;

    @Override
    public String ediValue() {
        return code;
    }

    /**
     * Uses an exact, case-sensitive match on the code; an unmatched or null code returns null
     * without logging.
     */
    public static EntityType fromEdi(String ediCode) {
        for (EntityType v : values()) {
            if (v.code.equals(ediCode)) {
                return v;
            }
        }
        return null;
    }

    EntityType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
