/*
 * Describes a composite element read from a JSON schema node, adding an array flag to its parent
 * type.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.EdiDataType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(fluent = true, chain = true)
@ToString(callSuper = true)
public class CompositeElementSchema extends SegOrCompositeElementSchema {
    public static final String ID_FIELD_NAME = "x-openedi-composite-id";
    public static final String VALUE_COMPOSITE_NAME = "value";
    /**
     * Shared instance holding one string element named value at position 0, flagged as an array.
     * The static block fills it once at class load, so every user sees the same mutable object.
     */
    public static final CompositeElementSchema VALUE_COMPOSITE_ELEMENT = new CompositeElementSchema(VALUE_COMPOSITE_NAME);
    static {
        ElementSchema valueEltSchema = new ElementSchema(VALUE_COMPOSITE_NAME, EdiDataType.STRING);
        valueEltSchema.position(0);
        VALUE_COMPOSITE_ELEMENT.addElement(valueEltSchema);
        VALUE_COMPOSITE_ELEMENT.isArray(true);
    }

    public static CompositeElementSchema create(String name, JsonNode jsonNode, TransactionSchema schema) {
        // Only nodes carrying the composite id key count as composites; any other node yields
        // null.
        if ( !jsonNode.has(ID_FIELD_NAME) ) {
            return null;
        }
        return new CompositeElementSchema(name, jsonNode, schema);
    }

    protected CompositeElementSchema(String name, JsonNode jsonNode, TransactionSchema schema) {
        // Construction is delegated to the parent with the composite id key.
        super(name, jsonNode, schema, ID_FIELD_NAME);
    }

    protected CompositeElementSchema(String name) {
        super(name);
    }

    @Setter
    @Getter
    private boolean isArray;
}
