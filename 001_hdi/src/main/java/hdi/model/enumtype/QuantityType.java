/*
 * Lists X12 quantity qualifier codes and converts them both ways. fromEdi resolves a code to a
 * constant by a case-insensitive scan in declaration order. toCodeEntity builds a CodeEntity
 * carrying the code, the display text and the constant name. desc() derives a description for
 * constants declared with a null one, and toCodeEntity calls that same method, so both paths share
 * the fallback.
 */
package hdi.model.enumtype;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.X12CodeTypeEnt;
import hdi.util.WordStringUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * X12 quantity qualifier codes.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum QuantityType implements EdiQualifier {

    COVERED("CA", "Covered - Actual"),
    COINSURED("CD", "Coinsured - Actual"),
    LIFE_TIME_ACTUAL("LA", "Life-time Reserve - Actual"),
    LIFE_TIME_ESTIMATED("LE", "Life-time Reserve - Estimate"),
    NON_COVERED("NE", "Non-Covered - Estimated"),
    NOT_REPLACED_BLOOD_UNITS("NR", "Not Replaced Blood Units"),
    OUTLIER_DAYS("OU", "Outlier Days"),
    PATIENTS("PT", "Patients"),
    UNITS("FL", "Units"),
    PRESCRIPTION("PS", "Prescription"),
    VISITS("VS", "Visits"),
    MEDICARE_MEDICAID_CAT_1("ZK", "Medicare of Medicaid Payment Cat. 1"),
    MEDICARE_MEDICAID_CAT_2("ZL", "Medicare of Medicaid Payment Cat. 2"),
    MEDICARE_MEDICAID_CAT_3("ZM", "Medicare of Medicaid Payment Cat. 3"),
    MEDICARE_MEDICAID_CAT_4("ZN", "Medicare of Medicaid Payment Cat. 4"),
    MEDICARE_MEDICAID_CAT_5("ZO", "Medicare of Medicaid Payment Cat. 5"),
    /**
     * From here through ACKNOWLEDGED the description is null, so desc() derives it from the
     * constant name.
     */
    DEPENDENT_TOTAL("DT", null),
    EMPLOYEE_TOTAL("ET", null),
    TOTAL("TO", null),
    APPROVED("QA", null),
    REJECTED("QC", null),
    UNACKNOWLEDGED("AA", null),
    ACKNOWLEDGED("90", null),
    NONE("99999", "None");

    private final String ediValue;
    private final String desc;

    public static QuantityType fromEdi(String ediCode) {
        for (QuantityType v : QuantityType.values()) {
            // No constant has a null code, so this check never skips one; fromEdi(null) and
            // unknown codes return null.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }

    // create transient sub type
    private static final EdiQualifier SUBTYPE_FOR_CODE_ENT = new X12CodeTypeEnt(PrimaryCodeType.X12_QUANTITY_QUALIFIER_CODE.name(), "X12 Quantity Qualifier Code");

    @Override
    public String desc() {
        if (desc != null) {
            return desc;
        }
        // If desc is null, convert enum name to presentable form
        return WordStringUtils.enumNameToDesc(this);
    }

    /**
     * Every constant reports the same element id, "QTY02".
     */
    @Override
    public String ediEltId() {
        return "QTY02";
    }

    @Override
    public CodeEntity toCodeEntity() {
        // A new CodeEntity is built on each call, but all calls share the single static
        // SUBTYPE_FOR_CODE_ENT as subtype.
        CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.X12_QUANTITY_QUALIFIER_CODE,
                SUBTYPE_FOR_CODE_ENT,
                ediValue);
        // use this enums description
        codeEnt.desc(desc());
        // enum name
        codeEnt.enumName(name());
        return codeEnt;
    }
}
