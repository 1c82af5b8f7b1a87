/*
 * Provides the BSON reading and writing converters for RelationshipType. Unlike the other enums,
 * it persists and reads back by EDI code rather than by constant name.
 */
package hdi.model.patientsubscriber;

import hdi.util.EdiBsonDoc;

import org.bson.Document;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public class RelationshipTypeConverter {
    @ReadingConverter
    public static class FromBson implements Converter<Document, RelationshipType> {
        @Override public RelationshipType convert(final Document bson) {
            // Reads the stored EDI code under "val" and passes it through fromEdi. An old stored
            // "1" therefore still resolves to SPOUSE, and anything unrecognised becomes UNKNOWN
            // instead of null.
            return RelationshipType.fromEdi(bson.getString("val"));
        }
    }
    @WritingConverter
    public static class ToBson implements Converter<RelationshipType, Document> {
        @Override public Document convert(RelationshipType relationshipType) {
            // Stores the constant name, the EDI code that the reader depends on, and the
            // description.
            return new EdiBsonDoc(relationshipType.name())
                    .val(relationshipType.ediValue())
                    .append("description", relationshipType.desc());
        }
    }
}
