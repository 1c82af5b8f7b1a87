/*
 * Lists the transaction handling qualifiers, each pairing a one-letter EDI code with a
 * description. fromEdi maps an EDI code back to its constant, while the nested Spring Data
 * converters store a constant by its name and read it back, so the database never holds the EDI
 * letters.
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

@AllArgsConstructor
@Accessors(fluent = true)
public enum TransactionHandlingType implements EdiQualifier {

    PAYMENT_AND_ADVICE("C", "Payment accompanies remittance advice"),
    PAYMENT_ONLY("D", "Make payment only"),
    NOTIFICATION_ONLY("H", "Notification only"),
    INFORMATION_ONLY("I", "Remittance information only"),
    PRENOTIFICATION("P", "Prenotification of Future Transfers"),
    SPLIT("U", "Split Payment and Remittance"),
    SPLIT_OR_PAYMENT_AND_ADVICE("X", "Handling Party's Option to Split Payment and Remittance");

    @Getter
    private final String ediValue;
    @Getter
    private final String desc;

    /**
     * Compares case-insensitively, so "d" and "D" both give PAYMENT_ONLY; a null or unknown code
     * returns null instead of throwing.
     */
    public static TransactionHandlingType fromEdi(String ediCode) {

        for (TransactionHandlingType v : values()) {
            if (v.ediValue != null
            && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<String, TransactionHandlingType> {
        @Override
        public TransactionHandlingType convert(@NotNull String s) {
            // Matches the stored string against constant names ignoring case, not against the EDI
            // values, so "PAYMENT_ONLY" resolves but "D" yields null.
            return EnumUtils.getEnumIgnoreCase(TransactionHandlingType.class, s);
        }
    }
    @WritingConverter
    public static class ToBson implements Converter<TransactionHandlingType, String> {
        @Override
        public String convert(TransactionHandlingType enm) {
            // Writes the constant name, for example "SPLIT" rather than "U", which is the form
            // FromBson expects when reading it back.
            return enm.name();
        }
    }
}
