/*
 * Shared helpers for the converter tests: find sample EDI files on the classpath, build a
 * converter set up like the CLI's standard-out run, convert a file to a string and read the result
 * back as one Jackson array. The other helpers strip generated ids, find an entry by entityRole
 * and compare text at a JSON pointer.
 */
package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

final class ConverterTestSupport {

    /**
     * One ObjectMapper serves every helper; readObjects and byRole create their nodes from it.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private ConverterTestSupport() {
    }

    static File ediFile(String name) throws URISyntaxException {
        // Files live under /edi on the test classpath; an unknown name makes getResource return
        // null, and toURI then throws a NullPointerException.
        return new File(ConverterTestSupport.class.getResource("/edi/" + name).toURI());
    }

    /**
     * Configured as CliMain configures it when writing to standard out with --out-parsing-warnings.
     */
    static EdiFileConverter converter(OutputFormat outputFormat, boolean isSplitMode) {
        return new EdiFileConverter(outputFormat)
                .isFormatJson(false)
                .isSplitMode(isSplitMode)
                .isShowProgress(true)
                .isSerializeParsingIssues(true)
                .asSegments(false)
                .csvConversionSchemaName("lines-with-header-repeat-first-row");
    }

    static ArrayNode convert(EdiFileConverter converter, File ediFile) throws IOException {
        // The output is read back through readObjects, so both JSON arrays and JSON lines work.
        return readObjects(converter.convertFileToString(ediFile));
    }

    /** Reads a JSON array or JSON lines into one array */
    static ArrayNode readObjects(String json) throws IOException {
        ArrayNode objs = MAPPER.createArrayNode();
        // readValues walks consecutive root values, so one top-level array and a run of JSON lines
        // both end up flattened into objs.
        MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(json)
                .forEachRemaining(node -> {
                    if (node.isArray()) {
                        objs.addAll((ArrayNode) node);
                    } else {
                        objs.add(node);
                    }
                });
        return objs;
    }

    static List<String> objectTypes(JsonNode objs) {
        List<String> types = new ArrayList<>();
        objs.forEach(obj -> types.add(obj.path("objectType").asText()));
        return types;
    }

    /** Generated ids differ between runs */
    static JsonNode withoutIds(JsonNode node) {
        if (node instanceof ObjectNode obj) {
            // Recurses into objects and arrays alike, removing every id field at any depth; the
            // node is changed in place and returned for chaining.
            obj.remove("id");
        }
        node.forEach(ConverterTestSupport::withoutIds);
        return node;
    }

    static JsonNode byRole(JsonNode orgsOrPersons, String entityRole) {
        for (JsonNode orgOrPerson : orgsOrPersons) {
            if (entityRole.equals(orgOrPerson.path("entityRole").asText())) {
                return orgOrPerson;
            }
        }
        // A missing node answers at() with another missing node whose text is empty, so assertAt
        // fails with the pointer as its message.
        return MAPPER.missingNode();
    }

    static void assertAt(String expected, JsonNode node, String pointer) {
        assertEquals(expected, node.at(pointer).asText(), pointer);
    }
}
