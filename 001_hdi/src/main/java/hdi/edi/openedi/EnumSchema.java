/*
 * Parses a JSON schema node holding an enum array into a named set of code values. Nodes without
 * an enum key produce null.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@ToString(callSuper = true)
public class EnumSchema extends SchemaComponent {
    public static final String ENUM_FIELD = "enum";

    @Getter
    final private Set<String> enumValues = new HashSet<>();

    public static EnumSchema fromJsonNode(String name, JsonNode jsonNode, TransactionSchema transactionSchema) {
        if ( !isEnum(jsonNode) ) {
            return null;
        }
        EnumSchema enumSchema = new EnumSchema();
        // Name, schema name and id are all set to the schema key.
        enumSchema.schemaName = name;
        enumSchema.name = name;
        enumSchema.id = name;
        // Each item is read as text. Duplicates collapse in the HashSet, whose iteration order is
        // unspecified. A non-array enum value yields no elements.
        JsonNode enumValuesNode = jsonNode.get("enum");
        Iterator<JsonNode> enumValuesIter = enumValuesNode.elements();
        while ( enumValuesIter.hasNext() ) {
            String enumVal = enumValuesIter.next().asText();
            enumSchema.enumValues.add(enumVal);
        }
        return enumSchema;
    }

    private static boolean isEnum(JsonNode jsonNode) {
        return jsonNode.has(ENUM_FIELD);
    }

}
