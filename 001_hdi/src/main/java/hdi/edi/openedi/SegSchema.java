/*
 * Represents a segment schema whose id is read from the x-openedi-segment-id field.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.ToString;

@ToString(callSuper = true)
public class SegSchema extends SegOrCompositeElementSchema {

    public static final String ID_FIELD_NAME = "x-openedi-segment-id";

    /**
     * Returns null for nodes without the segment-id field, so callers can offer any node and keep
     * only segments; the signature fits SchemaComponentFactory.
     */
    public static SegSchema create(String name, JsonNode jsonNode, TransactionSchema schema) {
        if (!jsonNode.has(ID_FIELD_NAME)) {
            return null;
        }
        return new SegSchema(name, jsonNode, schema);
    }

    protected SegSchema(String jsonNodeName, JsonNode jsonNode, TransactionSchema schema) {
        super(jsonNodeName, jsonNode, schema, ID_FIELD_NAME);
    }
}
