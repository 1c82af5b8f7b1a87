/*
 * Models a segment or composite element read from a JSON schema node. Construction records the id
 * and normalized name, collects the names listed under "required", then walks "properties" to
 * build positioned ElementSchema children. Children are kept in order and in an id map that also
 * absorbs the id map of each nested composite, so findElementById also reaches elements inside
 * composites. The code element behind codes() is the third element of an HL segment, or else the
 * first element if it is required.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.ElementWithChildrenDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
@Slf4j
public class SegOrCompositeElementSchema extends SchemaComponent {

    public static final String TYPE_NAME = "type";

    @ToString.Exclude
    private final List<ElementSchema> elts = new ArrayList<>();
    // covers both simple and composite elements.
    private final Map<String, ElementSchema> eltById = new LinkedHashMap<>();
    private final Set<String> requiredElementSchemaNames = new LinkedHashSet<>();

    /**
     * Required names must be gathered before elements are built, because populateElements marks
     * each element required by checking that set; swapping the two calls would leave every element
     * optional. A missing id field gives a null id.
     */
    protected SegOrCompositeElementSchema(String jsonNodeName, JsonNode jsonNode, TransactionSchema schema, String idFieldName) {
        this.id = jsonNode.path(idFieldName).textValue();
        this.name = OpenEdiUtils.fixUpSegmentName(id, jsonNodeName);
        this.schemaName = jsonNodeName;

        populateRequiredNames(jsonNode);
        populateElements(jsonNode, schema);
    }

    /**
     * Builds an empty component whose id and name are the same given string; schemaName stays null
     * and no elements are added.
     */
    protected SegOrCompositeElementSchema(String name) {
        this.name = name;
        this.id = name;
    }

    /**
     * Unlike addElt, this always puts the element's own id in the map and never merges composite
     * children.
     */
    void addElement(ElementSchema elt) {
        elts.add(elt);
        eltById.put(elt.elementId(), elt);
    }

    private void populateRequiredNames(JsonNode jsonNode) {
        JsonNode requiredNode = jsonNode.get("required");
        if (requiredNode != null) {
            Iterator<JsonNode> requiredNamesIter = requiredNode.elements();
            while (requiredNamesIter.hasNext()) {
                String requiredName = requiredNamesIter.next().asText();
                requiredElementSchemaNames.add(requiredName);
            }
        }
    }

    private void populateElements(JsonNode segNode, TransactionSchema schema) {
        JsonNode props = segNode.get("properties");
        if (props == null) {
            return; // TODO warn?
        }
        Iterator<Map.Entry<String, JsonNode>> elementNodes = props.fields();
        // Properties that are not elements are skipped and take no position, so with children A
        // (element), B (not an element), C (element) in a segment, A gets 1 and C gets 2.
        int position = this instanceof CompositeElementSchema? 0: 1; // elements of a composite start off with 0 position
        while (elementNodes.hasNext()) {
            Map.Entry<String, JsonNode> elementNameAndNode = elementNodes.next();
            String name = elementNameAndNode.getKey();
            JsonNode elementNode = elementNameAndNode.getValue();
            if (ElementSchema.isElement(elementNode)) {
                ElementSchema elt = ElementSchema.fromJsonNode(name, elementNode, schema);
                if (requiredElementSchemaNames.contains(elt.schemaName())) {
                    elt.isRequired(true);
                }
                elt.position(position++);
                addElt(elt);
            }
        }
    }

    /**
     * Elements with a null id stay in the ordered list but cannot be found by id; an id equal to
     * an earlier one, including one merged from a composite, replaces it in the map.
     */
    private void addElt(ElementSchema eltSchema) {
        elts.add(eltSchema);
        if (eltSchema.elementId() != null) {
            eltById.put(eltSchema.elementId(), eltSchema);
        }
        if (eltSchema.compositeElement() != null) {
            eltById.putAll(eltSchema.compositeElement().eltById());
        }
    }

    /**
     * Returns an empty set when there is no code element, such as when the first element is
     * optional or there are no elements.
     */
    public Set<String> codes() {
        ElementSchema eltWithCode = getRequiredElementWithCode();
        if (eltWithCode != null) {
            return eltWithCode.enumValues();
        }
        return Set.of();
    }

    public static final int HL_CODE_POS = 3;

    /**
     * The ordinary rule of taking the first element when it is required
     * doesn't apply to the HL segment, which has the code in the 3rd position
     */
    private ElementSchema getRequiredElementWithCode() {
        // For an HL segment the third element is returned whether or not it is required; with
        // fewer than three elements a warning is logged and the result is null.
        if (this instanceof SegSchema && "HL".equals(id)) {
            if (elts.size() < HL_CODE_POS) {
                log.warn("HL segment with less than {} elements", HL_CODE_POS);
                return null;
            }
            return elts.get(HL_CODE_POS - 1);
        } else if (!elts.isEmpty()) {
            ElementSchema firstElt = elts.get(0);
            if (firstElt.isRequired()) {
                return firstElt;
            }
        }
        return null;
    }

    /**
     * Linear, case-insensitive match on the normalized element name; the first match wins and null
     * means none.
     */
    public ElementSchema findElementByName(String name) {
        for (ElementSchema elt : elts) {
            if (StringUtils.equalsIgnoreCase(name, elt.name())) {
                return elt;
            }
        }
        return null;
    }

    public ElementSchema findElementById(String eltId) {
        return eltById.get(eltId);
    }

    public List<String> eltNames() {
        return elts.stream().map(ElementSchema::name).toList();
    }

    public List<ElementWithChildrenDictionary> eltsToLegacyElementDictionaries() {
        List<ElementWithChildrenDictionary> elementDictionaries = new ArrayList<>();

        for (ElementSchema elt : elts) {
            ElementWithChildrenDictionary elementDictionary = elt.toLegacyElementDictionary();
            elementDictionaries.add(elementDictionary);
        }
        return elementDictionaries;
    }

}
