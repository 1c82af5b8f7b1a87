/*
 * Maps payment method EDI codes to constants with long and short descriptions, and supplies Spring
 * Data converters that store each constant by its name.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum PaymentMethodType implements EdiQualifier {
    ACH("ACH", "Automated Clearing House (ACH)", "ACH"),
    CHECK("CHK", "Check", "Check"),
    WIRE_TRANSFER("FWT", "Wire Transfer", "Wire Transfer"),
    BOP("BOP", "Financial Institution Option", "Financial Institution Option"),
    NON_PAYMENT("NON", "Non-Payment Data", "Non-Payment Data"),
    ;
    
    private final String ediValue;
    private final String desc;
    private final String shortDesc;
    
    /**
     * Compares case-insensitively against each constant's EDI value; returns null for a null or
     * unknown code, for example "chk" gives CHECK.
     */
    public static PaymentMethodType fromEdi(String ediCode) {
        for (PaymentMethodType v : values()) {
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        }
        
        return null;
    }

    /**
     * Reads a stored string by constant name, ignoring case, so the stored value is "CHECK" rather
     * than the EDI value "CHK"; an unknown name yields null.
     */
    @ReadingConverter
    public static class FromBson implements Converter<String, PaymentMethodType> {
        @Override
        public PaymentMethodType convert(@NotNull String s) {
            return EnumUtils.getEnumIgnoreCase(PaymentMethodType.class, s);
        }
    }

    @WritingConverter
    public static class ToBson implements Converter<PaymentMethodType, String> {

        @Override
        public String convert(PaymentMethodType enm) {
            // Writes the constant name, not ediValue, so reading it back through FromBson returns
            // the same constant.
            return enm.name();
        }

    }
}
