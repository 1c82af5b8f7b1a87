/*
 * Splits a fixed-width record into fields by walking the record schema's elements in order,
 * cutting each element's max length off the front of the string and carrying the rest on to the
 * next element; each cut is converted through NcpdpField.parseFixedLength.
 */
package hdi.ncpdp;

import hdi.edi.openedi.ElementSchema;
import hdi.edi.openedi.SegSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FixedWidthParser {

    /**
     * With widths 2 and 3, "AB123XY" yields "AB" and "123" and the leftover "XY" is dropped; an
     * input that is too short gives empty trailing fields instead of failing.
     */
    List<NcpdpField> parseFixedWidthRecord(SegSchema fixedWidthRecordSchema, String inStr) {
        List<NcpdpField> fields = new ArrayList<>();
        String strToParse = inStr;
        List<ElementSchema> eltSchemas = fixedWidthRecordSchema.elts();
        for (ElementSchema eltSchema : eltSchemas) {
            FieldWithRemainingString fieldWithRemainingStr = parseField(eltSchema, strToParse);
            fields.add(fieldWithRemainingStr.field);
            strToParse = fieldWithRemainingStr.remainingString;
        }
        return fields;
    }
    
    private FieldWithRemainingString parseField(ElementSchema eltSchema, String strToParse) {
        Integer length = eltSchema.maxLength();
        if (length == null) {
            throw new IllegalStateException("This element schema must contain max length: " + eltSchema);
        }
        String fieldStr = StringUtils.left(strToParse, length);
        NcpdpField field = NcpdpField.parseFixedLength(eltSchema, fieldStr);
        String remainingStr = StringUtils.substring(strToParse, length);
        return new FieldWithRemainingString(field, remainingStr);
    }
    
    private record FieldWithRemainingString(NcpdpField field, String remainingString) {}
}
