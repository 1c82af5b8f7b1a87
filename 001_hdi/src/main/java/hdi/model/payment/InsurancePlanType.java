/*
 * Lists insurance plan types, each with its EDI qualifier code and an optional description.
 * fromEdi turns an incoming EDI code into a constant, and desc builds display text from the name
 * when no description is set. The nested FromBson and ToBson converters store a constant by its
 * enum name, not by its EDI code. Because of this, persisted values and EDI values are separate
 * vocabularies.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.WordStringUtils;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@RequiredArgsConstructor
@Accessors(fluent = true)
public enum InsurancePlanType  implements EdiQualifier {
    OTHER_NON_FEDERAL("11", "Other Non-Federal Programs"),
    BCBS("BL", "Blue Cross/Blue Shield"),
    COMMERCIAL("CI", "Commercial Insurance Co."),
    PPO("12", "Preferred Provider Organization (PPO)"),
    POS("13", "Point of Service (POS)"),
    EPO("14", "Exclusive Provider Organization (EPO)"),
    INDEMNITY_INSURANCE("15", "Indemnity Insurance"),
    HMO_MEDICARE("16", "Health Maintenance Organization (HMO) Medicare Risk"),
    HMO("HM", "Health Maintenance Organization (HMO)"),
    MEDICARE_A("MA", "Medicare Plan A"),
    MEDICARE_B("MB", "Medicare Plan B"),
    MEDICAID("MC", "Medicaid"),
    MUTUALLY_DEFINED("ZZ", "Mutually Defined"),
    /**
     * A null description makes desc() derive its text from the constant name.
     */
    AUTOMOBILE_MEDICAL("AM", null),
    CHAMPUS("CH", "CHAMPUS"),
    VETERAN_AFFAIRS("VA", null),
    FEDERAL_EMPLOYEE_PROGRAM("FI", null),
    WORKERS_COMPENSATION("WC", null),
    OTHER_FEDERAL("OF", null);

    /**
     * Scans the constants in declaration order with a case-insensitive match, so "bl" gives BCBS.
     * A null or unknown code returns null, not an exception.
     */
    public static InsurancePlanType fromEdi(String ediCode) {
        for (InsurancePlanType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }//end of for loop

        return null;
    }//end of method fromEdi

    @Override
    public String desc() {
        if(desc != null)
            return desc;
        return WordStringUtils.enumNameToDesc(this);
    }//end of method desc

    @Getter
    private final String ediValue;
    private final String desc;

    @ReadingConverter
    public static class FromBson implements Converter<String, InsurancePlanType> {

        @Override
        public InsurancePlanType convert(@NotNull String s) {
            // Matches against constant names, ignoring case, so "bcbs" gives BCBS but the EDI code
            // "BL" does not. An unrecognised string yields null.
            return EnumUtils.getEnumIgnoreCase(InsurancePlanType.class, s);
        }//end of convert method
    }//end of FromBson class

    @WritingConverter
    public static class ToBson implements Converter<InsurancePlanType, String> {

        @Override
        public String convert(InsurancePlanType enm) {
            // Writes the name, such as "BCBS", which FromBson reads back to the same constant.
            return enm.name();
        }//end of convert method
    }//end of ToBson class
}//end of InsurancePlanType enum
