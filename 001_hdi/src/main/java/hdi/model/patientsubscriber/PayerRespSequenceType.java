/*
 * Maps the single-letter payer responsibility sequence codes to enum constants and converts them
 * to and from BSON documents. Lookup from EDI goes by code, while the BSON reader goes by constant
 * name, so the two paths expect different input forms.
 */
package hdi.model.patientsubscriber;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.EdiBsonDoc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@AllArgsConstructor @Getter @Accessors(fluent = true)
public enum PayerRespSequenceType implements EdiQualifier {
    FOUR     ("A", "Payer Responsibility Four"),
    FIVE     ("B", "Payer Responsibility Five"),
    SIX      ("C", "Payer Responsibility Six"),
    SEVEN    ("D", "Payer Responsibility Seven"),
    EIGHT    ("E", "Payer Responsibility Eight"),
    NINE     ("F", "Payer Responsibility Nine"),
    TEN      ("G", "Payer Responsibility Ten"),
    ELEVEN   ("H", "Payer Responsibility Eleven"),
    PRIMARY  ("P", "Primary"),
    SECONDARY("S", "Secondary"),
    TERTIARY ("T", "Tertiary"),
    UNKNOWN  ("U", "Unknown");

    private final String ediValue;
    private final String desc;

    /**
     * Matches the code case-insensitively against each constant, so "p" resolves to PRIMARY. A
     * null or unmatched code returns null, not UNKNOWN.
     */
    public static PayerRespSequenceType fromEdi(String ediCode) {
        for (var v: values())
            if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
                return v;
        return null;
    }

    @ReadingConverter
    public static class FromBson implements Converter<Document, PayerRespSequenceType> {
        /**
         * Looks up the "name" key against constant names, not EDI codes, ignoring case:
         * "secondary" gives SECONDARY, while "S" or a missing key gives null.
         */
        @Override public PayerRespSequenceType convert(final Document bson) {
            return EnumUtils.getEnumIgnoreCase(PayerRespSequenceType.class, bson.getString("name"));
        }
    }
    @WritingConverter
    public static class ToBson implements Converter<PayerRespSequenceType, Document> {
        /**
         * Builds the document from the constant name and adds the long description. The EDI code
         * is not written.
         */
        @Override public Document convert(PayerRespSequenceType typeEnum) {
            return new EdiBsonDoc(typeEnum.name())
                    .append("description", typeEnum.desc);
        }
    }
}
