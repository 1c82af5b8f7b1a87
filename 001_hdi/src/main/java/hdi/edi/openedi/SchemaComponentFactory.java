/*
 * Builds a schema component from a named JSON node within a transaction schema.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

@FunctionalInterface
public interface SchemaComponentFactory {

    SchemaComponent create(String jsonNodeName, JsonNode jsonNode, TransactionSchema schema);

}
