/*
 * Links a parent component, normally a LoopSchema, to a child segment or loop named by a JSON $ref
 * entry. fromJsonNode reads only the reference path and the repeat flag. Child, parent and the
 * legacy fields are filled in later through setters. The copy constructor lets LoopSchema clone a
 * reference for each loop that owns it. The legacy helpers turn a segment reference into the key
 * and dictionary form used by the legacyparser classes.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;
import hdi.edi.legacyparser.SegmentDictionary;
import hdi.edi.parser.EdiParserException;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(fluent = true)
@Slf4j
public class LoopSegRef extends SchemaComponent implements OpenEdiNames {
    /**
     * Set on clones by LoopSchema.processRefs. loop() and the legacy methods cast or read this
     * field, so they need it set.
     */
    @Setter
    @ToString.Exclude
    private SchemaComponent parent;
    @Setter
    private SchemaComponent child;
    private String refPath;
    private boolean isArray; // if segment repeats
    @Setter
    private String legacyParentKey;
    @Setter
    private String parentSegmentLoopId;
    @Setter
    private boolean isLoopFirst;

    /**
     * Shallow copy: parent and child remain the same objects as in otherRef.
     */
    public LoopSegRef(LoopSegRef otherRef) {
        super(otherRef);
        parent = otherRef.parent;
        child = otherRef.child;
        refPath = otherRef.refPath;
        isArray = otherRef.isArray;
        legacyParentKey = otherRef.legacyParentKey;
        parentSegmentLoopId = otherRef.parentSegmentLoopId;
        isLoopFirst = otherRef.isLoopFirst;
    }

    /**
     * Valid only when child is a SegSchema; a loop child makes this cast throw ClassCastException.
     */
    public SegSchema seg() {
        return (SegSchema) child;
    }

    public LoopSchema loop() {
        if (parent != null) {
            return (LoopSchema) parent;
        }
        return null;
    }

    public static LoopSegRef fromJsonNode(String name, JsonNode jsonNode) {
        LoopSegRef loopSegRef = new LoopSegRef();
        loopSegRef.schemaName = name;
        loopSegRef.name = OpenEdiUtils.fixUpSegmentName(null, name);
        JsonNode refNode = jsonNode.get(REF_NAME);
        // An array property keeps its reference under items, so finding it there marks the
        // reference as repeating.
        if (refNode == null) {
            JsonNode itemsNode = jsonNode.get("items");
            if (itemsNode != null) {
                refNode = itemsNode.get(REF_NAME);
                loopSegRef.isArray = true;
            }
            JsonNode type = jsonNode.get("type");
            // This is logged only as a warning, and a reference found under items is still used.
            if (type == null || !StringUtils.equalsIgnoreCase(type.asText(), "array")) {
                log.warn("Fount items without array type: {}", loopSegRef);
            }
        }
        if (refNode == null) {
            throw new EdiParserException("Didn't find reference field %s inside the node '%s'", REF_NAME, name);
        }

        loopSegRef.refPath = refNode.asText();
        return loopSegRef;
    }

    public SegmentDictionary toLegacySegmentDictionary() {
        String tag = seg().id();
        // Needs parent set. For example, segment NM1 in loop 2010AA gives a dictionary tagged NM1
        // under loop 2010AA.
        String loop = parent().id();
        SegmentDictionary segDict = new SegmentDictionary(tag, null, loop, name);
        List<ElementWithChildrenDictionary> eltDicts = seg().eltsToLegacyElementDictionaries();
        segDict.setElements(eltDicts);
        segDict.setParent(legacyParentKey);
        return segDict;
    }

    /**
     * Example: segment NM1 with code 85 in loop 2010AA gives "NM1_85_2010AA", and with no codes it
     * gives "NM1__2010AA". When there are several codes, only the first one the set yields is
     * used.
     */
    public String legacyKey() {
        String code = "";
        if (!seg().codes().isEmpty()) {
            code = seg().codes().iterator().next();
        }
        return seg().id() + "_" + code + "_" + parent.id();
    }
}
