/*
 * Represents one NCPDP field, built either from a delimited string whose first two characters are
 * the field ID or from a fixed-width slice that has no ID. When a schema element applies, the
 * field takes that element's name and converts the raw value into a typed value. toElt then copies
 * the ID, raw text, typed value and currency flag into the generic EDI element.
 */
package hdi.ncpdp;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.openedi.ElementSchema;
import hdi.edi.openedi.SegSchema;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parserhelper.ParsingError;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@ToString
@Accessors(fluent = true)
public class NcpdpField {
    public static final int FIELD_ID_LENGTH = 2;
    
    public NcpdpField(String id, String rawVal) {
        this.id = id;
        this.rawVal = rawVal;
    }
    
    @Getter
    @ToString.Exclude
    private ElementSchema schema;
    
    @Getter
    private final String id;
    
    @Getter
    private final String rawVal;
    
    @Getter
    private Object val;
    
    
    @Getter @Accessors(fluent = true)
    private String rawString;
    
    @Getter @Accessors(fluent = true)
    @ToString.Exclude
    private boolean isFixedWidth;
    
    @Getter
    @ToString.Exclude
    private final NcpdpValueConverter ncpdpValueConverter = new NcpdpValueConverter();
    
    @Getter @Setter @Accessors(fluent = true)
    private String name;
    
    /**
     * Looks up the schema element by the two-character prefix; with no schema, no prefix or no
     * matching element, the field keeps a null name and a null value.
     */
    public static NcpdpField parse(SegSchema segSchema, String str) {
        NcpdpField field = parseWithPrefix(str);
        if (segSchema == null ||
                field.id() == null) {
            return field;
        }
        ElementSchema eltSchema = segSchema.findElementById(field.id());
        if (eltSchema == null) {
            return field;
        } 
        field.updateFromSchema(eltSchema);
        return field;
    }

    public static NcpdpField parseWithPrefix(String rawString) {
        String prefix = null;
        // A string shorter than the ID length gets a null ID, but its value still goes through
        // substring: "A" gives an empty value, while "AMxyz" gives ID "AM" and value "xyz".
        if (StringUtils.length(rawString) >= FIELD_ID_LENGTH) {
            prefix = StringUtils.left(rawString, FIELD_ID_LENGTH);
        }
        String rawVal = StringUtils.substring(rawString, FIELD_ID_LENGTH);
        return new NcpdpField(prefix, rawVal, rawString);
    }
    
    public static NcpdpField parseFixedLength(ElementSchema eltSchema, String rawString) {
        NcpdpField field = new NcpdpField(null, rawString, rawString);
        field.updateFromSchema(eltSchema);
        // The flag is set after conversion and is later copied onto the element by toElt.
        field.isFixedWidth = true;
        return field;
    }
    
    private NcpdpField(String prefix, String rawVal, String rawString) {
        this.id = prefix;
        this.rawVal = rawVal;
        this.rawString = rawString;
    }

    private void updateFromSchema(ElementSchema schema) {
        this.name = schema.name();
        this.schema = schema;
        List<ParsingError> errors = new ArrayList<>();
        val = ncpdpValueConverter.parseValue(schema.toFieldMeta(), rawVal, errors);
    }
    
    public Elt toElt(EltSet eltSet) {
        Elt elt = Elt.fromSimpleVal(eltSet, name, val, null);
        elt.rawEdiString(rawVal);
        elt.ncpdpId(id);
        elt.isFixedWidth(isFixedWidth);
        if (schema != null) {
            // Only a DECIMAL with scale 2 counts as currency; without a schema, the element's
            // currency flag is left untouched.
            elt.isCurrency(schema.type() == EdiDataType.DECIMAL && // TODO: add method to schema
                                schema.scale() == 2);
        }
        return elt;
    }
}
