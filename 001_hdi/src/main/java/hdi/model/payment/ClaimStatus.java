/*
 * Maps claim status codes to constants that carry a long description, an optional short label and
 * a flag for whether the status counts as a payment. Constants are stored in BSON as plain name
 * strings.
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
public enum ClaimStatus implements EdiQualifier {
    /**
     * The payment flag is true for the processed statuses 1, 2, 3, 19, 20 and 21, and false for
     * denied, reversal, not-our-claim and predetermination.
     */
    PRIMARY                   ("1",  "Processed as Primary", "Paid", true),
    SECONDARY                 ("2",  "Processed as Secondary", "Paid (Secondary)", true),
    TERTIARY                  ("3",  "Processed as Tertiary", "Paid (Tertiary)", true),
    DENIED                    ("4",  "Denied", null, false),
    PRIMARY_FORWARDED         ("19", "Processed as Primary, Forwarded to Additional Payers", null, true),
    SECONDARY_FORWARDED       ("20", "Processed as Secondary, Forwarded to Additional Payers", null, true),
    TERTIARY_FORWARDED        ("21", "Processed as Tertiary, Forwarded to Additional Payers", null, true),
    REVERSAL                  ("22", "Reversal of Previous Payment", "Reversal", false),
    NOT_OUR_CLAIM             ("23", "Not Our Claim", null, false),
    PREDETERMINATION_NO_PAYMENT("25", "Predetermination Pricing Only - No Payment", "Predetermination", false)
    ;

    private final String ediValue;
    private final String desc;
    private final String shortDesc;
    private final boolean isPayment;

    /**
     * Falls back to the long description when no short label is set. DENIED gives "Denied", and
     * PRIMARY_FORWARDED gives its full description.
     */
    @Override
    public String shortDesc() {
        return shortDesc != null ? shortDesc : desc;
    }

    /**
     * Matches exactly apart from case, with no padding, so "1" gives PRIMARY but "01" returns
     * null. A null code also returns null.
     */
    public static ClaimStatus fromEdi(String ediCode) {
        for (var v: values())
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, ClaimStatus> {

        /**
         * Resolves constant names case-insensitively, such as "denied" to DENIED. EDI codes like
         * "4" return null.
         */
        @Override public ClaimStatus convert(@NotNull String s) {
            return EnumUtils.getEnumIgnoreCase(ClaimStatus.class, s);
        }
    }
    @WritingConverter
    public static class ToBson implements Converter<ClaimStatus, String> {

        /**
         * Writes the constant name, which is the form the reader above expects.
         */
        @Override public String convert(ClaimStatus enm) {
            return enm.name();
        }
    }
}
