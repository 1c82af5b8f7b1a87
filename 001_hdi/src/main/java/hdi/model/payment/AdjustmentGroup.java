/*
 * Maps CAS adjustment group codes to enum constants. It persists each constant to BSON as a plain
 * string holding the constant name, not the two-letter code.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@AllArgsConstructor @Accessors(fluent = true) @Getter
@SuppressWarnings("unused")
public enum AdjustmentGroup implements EdiQualifier {
    CONTRACTUAL           ("CO", "Contractual Obligations"),
    CORRECTION            ("CR", "Correction and Reversals"),
    OTHER                 ("OA", "Other adjustments"),
    PAYOR_INITIATED       ("PI", "Payor Initiated Reductions"),
    PATIENT_RESPONSIBILITY("PR", "Patient Responsibility")
    ;

    private final String ediValue;
    private final String desc;

    /**
     * Case-insensitive: "co" gives CONTRACTUAL. A null or unknown code returns null.
     */
    public static AdjustmentGroup fromEdi(String ediCode) {
        for (var v: values())
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, AdjustmentGroup> {

        /**
         * Expects constant names, so "contractual" gives CONTRACTUAL, while the EDI code "CO"
         * gives null.
         */
        @Override public AdjustmentGroup convert(@NotNull String s) {
            return EnumUtils.getEnumIgnoreCase(AdjustmentGroup.class, s);
        }
    }
    @WritingConverter
    public static class ToBson implements Converter<AdjustmentGroup, String> {

        /**
         * Writes the constant name, which is the form the reader above accepts.
         */
        @Override public String convert(AdjustmentGroup enm) {
            return enm.name();
        }
    }
}
