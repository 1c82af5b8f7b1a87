/*
 * Models one loop of a transaction schema as a tree node. fromJsonNode builds the loop from a JSON
 * schema entry and gives it an id that is unique within the schema. populateRefs then sorts the
 * loop's references into child loops and segment references, and links each child loop back to
 * this one. Group references are flattened, so their members belong to this loop directly. Loop
 * counts live on the TransactionSchema, so every loop of one message must be built with that same
 * schema object. findSeg searches the finished tree for a segment by id and optional code.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString(callSuper = true)
@Accessors(fluent = true)
@Slf4j
public class LoopSchema extends SchemaComponent implements OpenEdiNames {
    /**
     * This key marks a non-root loop and supplies its id; isLoop also accepts TRAN_LOOP_ID, which
     * marks the root loop.
     */
    public static final String LOOP_ID = "x-openedi-loop-id";
    public static final String TRAN_LOOP_ID = "x-openedi-message-id";
    public static final String VERSION_FIELD_NAME = "x-openedi-message-version";
    public static final String STANDARD_FIELD_NAME = "x-openedi-message-standard";
    /**
     * messageVersion, transactionId and standardType are set only for the root loop, from the
     * message-level keys.
     */
    private String messageVersion;
    private String transactionId;
    private InputStandardType standardType;
    /**
     * Child loops in reference order, each with parentLoop pointing back to this loop.
     */
    private final List<LoopSchema> childLoops = new ArrayList<>();
    /**
     * Segment references in the order they are met, including those pulled up from groups;
     * firstSeg returns the one at index 0.
     */
    private final List<LoopSegRef> segRefs = new ArrayList<>();
    @ToString.Exclude
    private final Map<String, List<LoopSegRef>> segRefsBySegId = new LinkedHashMap<>();
    @ToString.Exclude
    private LoopSchema parentLoop;
    /**
     * Copied from the reference that placed this loop under its parent, so it records whether the
     * loop repeats there.
     */
    private boolean isArray;
    @ToString.Exclude
    private final List<LoopSegRef> loopRefs = new ArrayList<>();

    /**
     * Looks for the segment in this loop, then in the child loops and then in the parent loop,
     * skipping loops that were already visited.
     */
    public LoopSegRef findSeg(String segId, String segCode, Set<String> visitedLoopIds) {
        // The search goes both down to children and up to the parent, so this check is what stops
        // it from bouncing between them. The caller must pass a mutable set, and the call fills
        // it.
        if (visitedLoopIds.contains(id())) {
            return null;
        }

        LoopSegRef segRef = findSegInLoop(this, segId, segCode);
        // The loop is marked after searching itself but before descending, so its children never
        // walk back up into it.
        visitedLoopIds.add(id());
        if (segRef != null) {
            return segRef;
        }

        for (LoopSchema childLoop : childLoops) {
            if (!visitedLoopIds.contains(childLoop.id())) {
                segRef = childLoop.findSeg(segId, segCode, visitedLoopIds);
                if (segRef != null) {
                    return segRef;
                }
            }
        }

        // Going up lets the search reach ancestors and, through the parent's child pass, sibling
        // loops; loops already seen are skipped. The method returns null when nothing reachable
        // matches.
        if (parentLoop != null && !visitedLoopIds.contains(parentLoop.id())) {
            segRef = parentLoop.findSeg(segId, segCode, visitedLoopIds);
        }

        return segRef;
    }

    private LoopSegRef findSegInLoop(LoopSchema loop, String segId, String segCode) {
        List<LoopSegRef> segs = loop.segRefsBySegId.get(segId);
        if (segs == null || segs.isEmpty()) {
            return null;
        }
        // The first reference decides the mode. If its segment has no codes, the segment is
        // treated as unique in this loop and the first reference is returned, with a warning when
        // there are repeats.
        LoopSegRef firstSegRef = segs.get(0);
        Set<String> codes = firstSegRef.seg().codes();
        if (codes.isEmpty()) {
            if (segs.size() > 1) {
                log.warn("Found multiple segments {} in loop {}. Expected one.", segId, name);
            }
            return firstSegRef;
        }
        // When the segments are coded but no code is given, the first reference is returned
        // instead of null.
        if (StringUtils.isBlank(segCode)) {
            log.warn("The code to locate segment {} in loop {} was not provided. Returning the first occurred segment of this type.", segId, name);
            return firstSegRef;
        }

        // Example: two NM1 references with codes {85} and {87}. segCode "87" returns the second
        // reference, while "41" matches neither and yields null.
        for (LoopSegRef segRef : segs) {
            if (segRef.seg().codes().contains(segCode)) {
                return segRef;
            }
        }
        return null;
    }

    public static LoopSchema fromJsonNode(String name, JsonNode jsonNode, TransactionSchema schema) {
        // Returning null for an entry with neither loop key lets the reader try the next factory.
        if (!isLoop(jsonNode)) {
            return null;
        }

        LoopSchema loopSchema = new LoopSchema();
        JsonNode loopIdNode = jsonNode.get(LOOP_ID);
        if (loopIdNode != null) {
            loopSchema.id = loopIdNode.textValue();
        } else {
            // With no loop id, this is the root message entry. path is used here because a missing
            // key then gives a node whose textValue is null, rather than a null node.
            JsonNode tranIdNode = jsonNode.path(TRAN_LOOP_ID);
            loopSchema.messageVersion = jsonNode.path(VERSION_FIELD_NAME).textValue();
            loopSchema.transactionId = tranIdNode.textValue();
            loopSchema.id = ROOT_LOOP_ID;
            String standardId = jsonNode.path(STANDARD_FIELD_NAME).textValue();
            loopSchema.standardType = InputStandardType.fromOpenEdiId(standardId);
        }
        // The root id also goes through this step, so a second root would become "0000-2".
        loopSchema.id = makeLoopIdUnique(loopSchema.id, schema);
        loopSchema.name = OpenEdiUtils.nodeNameToEdiNameAfterPrefix(name);
        loopSchema.schemaName = name;
        // References are resolved last, with this loop passed in as their owner.
        loopSchema.populateRefs(jsonNode, schema);

        return loopSchema;
    }

    /**
     * Ensure that the loop id is unique within the transaction schema.
     * If the loop id is not unique across the transaction schema,
     * suffix it by the duplication counter to make it unique
     */
    private static String makeLoopIdUnique(String loopId, TransactionSchema schema) {
        // The count map lives on the TransactionSchema, so counts carry across every loop read
        // into that schema. Example: the ids "2300", "2300", "2300" become "2300", "2300-2",
        // "2300-3".
        Map<String, Integer> loopCounts = schema.loopCountByLoopId();
        Integer count = loopCounts.get(loopId);
        if (count == null) { // first loop with this loopId
            loopCounts.put(loopId, 1);
        } else {
            count++;
            loopCounts.put(loopId, count);
            log.debug("Loop ID {} is defined multiple times. Adding suffix {} to make the id unique", loopId, count);
            loopId = loopId + "-" + count;
        }
        return loopId;
    }

    private void populateRefs(JsonNode loopNode, TransactionSchema schema) {
        List<LoopSegRef> refs = OpenEdiUtils.getRefsFromNode(this, loopNode, schema);
        processRefs(refs);
    }

    private void processRefs(List<LoopSegRef> refs) {
        for (LoopSegRef ref : refs) {
            SchemaComponent child = ref.child();
            if (child instanceof LoopSchema loop) {
                // Each ref is cloned so the copy can carry this loop as parent while the original
                // ref is left as it was; the clone still shares the same child object.
                LoopSegRef clonedRef = new LoopSegRef(ref);
                clonedRef.parent(this);
                loopRefs.add(clonedRef);
                loop.parentLoop = this;
                loop.isArray = ref.isArray();
                childLoops.add(loop);
            } else if (child instanceof SegSchema seg) {
                List<LoopSegRef> segs = segRefsBySegId.computeIfAbsent(seg.id(), k -> new ArrayList<>());
                LoopSegRef clonedRef = new LoopSegRef(ref);
                clonedRef.parent(this);
                segs.add(clonedRef);
                segRefs.add(clonedRef);
            } else if (child instanceof GroupSchema segGroup) {
                // Group members are handled as if they were listed in this loop, recursing through
                // nested groups, so a group adds no level to the tree.
                processRefs(segGroup.refs());
            } else {
                // Components of any other type are logged and skipped.
                log.warn("Don't know how to handle schema component of type {}", child.getClass().getName());
            }
        }
    }

    private static boolean isLoop(JsonNode jsonNode) {
        return jsonNode.has(LOOP_ID) || jsonNode.has(TRAN_LOOP_ID);
    }

    /**
     * Returns null for a loop that holds only child loops and no segment references of its own.
     */
    public LoopSegRef firstSeg() {
        if (segRefs.isEmpty()) {
            return null;
        }
        return segRefs.get(0);
    }
}
