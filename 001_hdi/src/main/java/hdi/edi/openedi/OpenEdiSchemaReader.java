/*
 * Builds TransactionSchema objects from Open EDI JSON files, found on the classpath under schemas/
 * by lowercased transaction id plus an optional version suffix. loadSchema walks each entry of
 * components.schemas and offers it to a fixed list of factories. The first non-null result is
 * registered with the schema, and loops and segments are also recorded separately. Once all
 * entries are read, populateLegacyParentId links each loop's segment references to legacy parent
 * keys, which needs the whole loop tree to be in place.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.GeneralException;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OpenEdiSchemaReader {
    /**
     * One shared mapper; here it is used only through readTree, and its serialization settings
     * affect writing only.
     */
    public static final ObjectMapper OPEN_EDI_SCHEMA_OM = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, true)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .registerModule(new JavaTimeModule());
    /**
     * Order matters: each entry goes to the first factory that returns non-null, so a node that
     * two factories would accept is built by the earlier one.
     */
    private final List<SchemaComponentFactory> componentFactories = List.of(SegSchema::create,
            LoopSchema::fromJsonNode, EnumSchema::fromJsonNode, GroupSchema::fromJsonNode, CompositeElementSchema::create);

    public TransactionSchema readSchemaFromResource(String transactionId) {
        return readSchemaFromResource(transactionId, null);
    }

    /**
     * Keeps everything from the first uppercase X onward; for example, "005010X222" gives "X222",
     * and a string without an X gives null.
     */
    public static String extractVersion(String standardAndVersion) {
        int xPos = standardAndVersion.indexOf('X');
        String version = null;
        if (xPos > -1) {
            version = standardAndVersion.substring(xPos);
        }
        return version;
    }

    /**
     * The IOException that closing the stream can raise escapes unchecked.
     */
    @SneakyThrows
    public TransactionSchema readSchemaFromResource(String transactionId, String standardAndVersion) {
        // Example: "837" with "005010X222" looks up "schemas/837X222.json", and with no version or
        // no X it looks up "schemas/837.json".
        String fileName = StringUtils.toRootLowerCase(transactionId);
        if (standardAndVersion != null) {
            String version = extractVersion(standardAndVersion);
            if (version != null) {
                fileName += version;
            }
        }
        fileName += ".json";
        String resourcePath = "schemas/" + fileName;

        try (InputStream is = TransactionSchema.class.getClassLoader().getResourceAsStream(resourcePath)) {
            // A missing resource returns null so that the holder can fall back to an unversioned
            // lookup.
            if (is == null) {
                log.debug("Didn't find the schema '{}'", resourcePath);
                return null;
            }
            return loadSchema(new FileInfo(fileName, is));
        }
    }

    public TransactionSchema loadSchema(FileInfo schemaFileInfo) {
        log.debug("Loading OpenEDI schema file {}", schemaFileInfo.name());
        TransactionSchema tranSchema = new TransactionSchema();
        tranSchema.fileName(schemaFileInfo.name());
        // Read errors are rethrown as GeneralException, while missing sections throw
        // EdiParserException.
        try (BufferedReader reader = schemaFileInfo.getContent()) {
            JsonNode specTree = OPEN_EDI_SCHEMA_OM.readTree(reader);
            JsonNode components = specTree.get("components");
            if (components == null) {
                throw new EdiParserException("Didn't find 'components' in json in the open EDI file %s", schemaFileInfo.name());
            }
            JsonNode schemas = components.get("schemas");
            if (schemas == null) {
                throw new EdiParserException("Didn't find 'schemas' under 'components' in json in the file %s", schemaFileInfo.name());
            }
            int i = 0;
            Iterator<Map.Entry<String, JsonNode>> schemaComponents = schemas.fields();
            while (schemaComponents.hasNext()) {
                var schemaComp = schemaComponents.next();
                String name = schemaComp.getKey();
                JsonNode jsonNode = schemaComp.getValue();
                SchemaComponent schemaComponent = null;
                for (SchemaComponentFactory factory : componentFactories) {
                    // Every factory receives tranSchema, so loops built here share its loop-id
                    // counts.
                    schemaComponent = factory.create(name, jsonNode, tranSchema);
                    if (schemaComponent != null) {
                        break;
                    }
                }
                if (schemaComponent != null) {
                    tranSchema.addSchemaComponent(schemaComponent);
                    if (schemaComponent instanceof LoopSchema loop) {
                        tranSchema.addLoop(loop);
                    } else if (schemaComponent instanceof SegSchema seg) {
                        tranSchema.addSeg(seg);
                    }
                } else {
                    log.warn("Unknown schema component {}", name);
                }
                i++;
            }
            // Runs after every entry is built, because a loop's parentLoop is set only when its
            // parent loop is processed, which may come after the child.
            populateLegacyParentId(tranSchema);
            log.debug("Loaded {} schema components from {}", i, schemaFileInfo.name());
        } catch (IOException e) {
            throw new GeneralException(e);
        }

        return tranSchema;
    }

    private void populateLegacyParentId(TransactionSchema tranSchema) {
        List<LoopSchema> loops = tranSchema.loops();
        for (LoopSchema loop : loops) {
            // Example: loop 2010AA holds NM1 then N3 and sits under 2000A, whose first segment is
            // HL. NM1 is flagged first and gets HL's key, while N3 gets NM1's key.
            int segI = 0;
            String parentKey = null;
            String parentLoopId = null;
            for (LoopSegRef segRef : loop.segRefs()) {
                if (segI == 0) {
                    segRef.isLoopFirst(true);
                    parentKey = segRef.legacyKey();
                    parentLoopId = segRef.parent().id();
                    if (segRef.loop().parentLoop() != null) {
                        LoopSegRef parentFirstSeg = segRef.loop().parentLoop().firstSeg();
                        if (parentFirstSeg != null) {
                            // For the root loop, or a parent loop with no segments, the first
                            // segment's parent key stays null.
                            segRef.legacyParentKey(parentFirstSeg.legacyKey());
                            segRef.parentSegmentLoopId(parentFirstSeg.loop().id());
                        }
                    }
                } else {
                    segRef.legacyParentKey(parentKey);
                    segRef.parentSegmentLoopId(parentLoopId);
                }
                segI++;
            }
        }

    }

}
