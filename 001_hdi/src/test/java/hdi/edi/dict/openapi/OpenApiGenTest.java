/*
 * Generates the OpenAPI-style YAML schema for the Claim model into a temporary directory and
 * checks its content. The file written by genObject must equal the text from genObjectToString.
 * Nested model types become $ref links to sibling YAML files, scalars get JSON Schema types, and a
 * list becomes an array whose items are a reference.
 */
package hdi.edi.dict.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.model.claim.Claim;
import hdi.util.SchemaFileFormat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenApiGenTest {
    @TempDir
    Path dir;

    @Test
    void generatesClaimSchemaWithRefs() throws Exception {
        OpenApiGen gen = new OpenApiGen(dir.toFile());
        gen.genObject(new GenRequest(Claim.class));

        String yaml = Files.readString(dir.resolve("Claim.yaml"));
        assertEquals(gen.genObjectToString(new GenRequest(Claim.class)), yaml);
        // Reads the YAML with the object mapper factory that SchemaFileFormat.YAML supplies, so it
        // can be queried with JSON Pointers.
        JsonNode schema = new ObjectMapper(SchemaFileFormat.YAML.objectMapperFactory()).readTree(yaml);
        JsonNode props = schema.get("properties");
        assertEquals("object", schema.get("type").asText());
        assertEquals("string", props.at("/patientControlNumber/type").asText());
        assertEquals("number", props.at("/chargeAmount/type").asText());
        // Nested objects are referenced by a relative path to their own file rather than inlined.
        assertEquals("./Patient.yaml", props.at("/patient/$ref").asText());
        assertEquals("array", props.at("/serviceLines/type").asText());
        assertEquals("./ServiceLine.yaml", props.at("/serviceLines/items/$ref").asText());
        // patientControlNumber is the first entry of the required list.
        assertEquals("patientControlNumber", schema.at("/required/0").asText());
    }
}
