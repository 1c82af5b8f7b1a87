/*
 * Indexes the parts of one transaction schema: segments and loops by id, and all components by
 * schema name, which findSchemaComponentByRef uses to resolve JSON references. The root loop is
 * the last added loop that has a transaction id; transactionId, standardType and matches all read
 * from it and return null or false until one is added.
 */
package hdi.edi.openedi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Accessors(fluent = true)
@Slf4j
public class TransactionSchema {

    /**
     * The first segment added for an id wins; later ones with the same id are ignored.
     */
    private final Map<String, SegSchema> segById = new HashMap<>();
    @Getter
    private final List<LoopSchema> loops = new ArrayList<>();
    private LoopSchema rootLoop;
    private final Map<String, LoopSchema> loopsById = new HashMap<>();
    @Getter
    private final Map<String, Integer> loopCountByLoopId = new HashMap<>();
    private final Map<String, SchemaComponent> schemaComponents = new HashMap<>();
    @Setter
    private String fileName;

    /**
     * Each call passes a new empty set to the loop's own findSeg; an unknown loop id logs a
     * warning and returns null.
     */
    public LoopSegRef findSeg(String currentLoopId, String segId, String segCode) {
        LoopSchema loop = loopsById.get(currentLoopId);
        if (loop == null) {
            log.warn("Did not find loop {}", currentLoopId);
            return null;
        }
        return loop.findSeg(segId, segCode, new LinkedHashSet<>());
    }

    public void addSeg(SegSchema seg) {
        if (!segById.containsKey(seg.id)) {
            segById.put(seg.id(), seg);
        }
    }

    /**
     * Every loop goes into the list, but for a repeated id the map keeps the first loop and only a
     * warning is logged.
     */
    public void addLoop(LoopSchema loop) {
        loops.add(loop);
        if (loopsById.containsKey(loop.id())) {
            log.warn("Loop with the ID {} was already scanned, " +
                "we should not have non-unique loop IDs", loop.id());
        } else {
            loopsById.put(loop.id(), loop);
        }
        if (loop.transactionId() != null) {
            rootLoop = loop;
        }
    }

    /**
     * Unlike segments and loops, a repeated schema name replaces the earlier component after the
     * warning.
     */
    public void addSchemaComponent(SchemaComponent schemaComponent) {
        String key = schemaComponent.schemaName();
        SchemaComponent existingSchemaComp = schemaComponents.get(key);
        if (existingSchemaComp != null) {
            log.warn("Component for the name {} already exists in the schema:\n{}", key, existingSchemaComp);
        }
        schemaComponents.put(key, schemaComponent);
    }

    public SegSchema findFirstSegById(String segId) {
        return segById.getOrDefault(segId, null);
    }

    public LoopSchema findLoopById(String id) {
        return loopsById.get(id);
    }

    /**
     * Uses the text after the last slash, so "#/components/schemas/Foo" looks up "Foo"; a ref with
     * no slash is looked up whole.
     */
    public SchemaComponent findSchemaComponentByRef(String ref) {
        SchemaComponent schemaComponent = null;
        String refSchemaName = OpenEdiUtils.getSchemaNameFromRef(ref);
        if (StringUtils.isNotBlank(refSchemaName)) {
            schemaComponent = schemaComponents.get(refSchemaName);
        }
        return schemaComponent;
    }

    public SchemaComponent findSchemaComponentBySchemaName(String schemaName) {
        SchemaComponent schemaComponent = null;
        if (StringUtils.isNotBlank(schemaName)) {
            schemaComponent = schemaComponents.get(schemaName);
        }
        return schemaComponent;
    }

    /**
     * A blank version on either side counts as a match; otherwise the versions must be equal
     * ignoring case, as the transaction ids always must.
     */
    public boolean matches(String transactionId, String version) {
        if (rootLoop == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(transactionId, rootLoop.transactionId()) &&
                (StringUtils.isBlank(version) || StringUtils.isBlank(rootLoop.messageVersion()) ||
                    StringUtils.equalsIgnoreCase(version, rootLoop.messageVersion()));
    }

    public String transactionId() {
        if (rootLoop == null) {
            return null;
        }
        return rootLoop.transactionId();
    }

    public InputStandardType standardType() {
        if (rootLoop == null) {
            return null;
        }
        return rootLoop.standardType();
    }

}
