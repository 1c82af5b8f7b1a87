/*
 * Builds the description of one element from a JSON schema node: name, id, data type, length
 * limits, scale, enum codes and an optional composite. fromJsonNode resolves $ref entries against
 * the TransactionSchema, and those references can turn the element into an enum or a composite.
 * The result then converts into a legacy ElementWithChildrenDictionary or a FieldMeta. An unset
 * position stays -1.
 */
package hdi.edi.openedi;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.legacyparser.EdiDataType;
import hdi.edi.legacyparser.ElementWithChildrenDictionary;
import hdi.edi.legacyparser.FieldMeta;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Accessors(fluent = true)
@ToString
public class ElementSchema {
    public static final String ELEMENT_ID = "x-openedi-element-id";

    @Getter
    @Setter
    private int position = -1;

    /**
     * Scale stays null until fromJsonNode extracts it from the format, and null reads as -1 here.
     */
    public int scale() {
        return scale == null ? -1 : scale;
    }

    @Getter
    private boolean isArray = false;
    @Getter
    private Integer maxLength;
    @Getter
    private Integer minLength;

    private Integer scale;

    @Getter
    private EdiDataType type;

    @Getter
    private String format;
    @Getter
    private String elementId;
    @Getter
    private String name;
    @Getter
    private String schemaName;

    @Getter
    @ToString.Exclude
    private final Set<String> enumValues = new LinkedHashSet<>();

    @Getter
    private CompositeElementSchema compositeElement;

    @Setter
    @Getter
    private boolean isRequired = false;

    public ElementSchema() {
    }

    /**
     * Used for synthetic elements such as the value element of the shared composite. The name
     * doubles as id and schema name.
     */
    ElementSchema(String name, EdiDataType type) {
        this.name = name;
        this.type = type;
        this.elementId = name;
        this.schemaName = name;
    }

    public static ElementSchema fromJsonNode(String name, JsonNode elementNode, TransactionSchema schema) {
        ElementSchema eltSchema = new ElementSchema();
        eltSchema.schemaName = name;
        // The raw schema key passes through two utility conversions to give the EDI name, while
        // schemaName keeps the raw key.
        eltSchema.name = OpenEdiUtils.nodeNameToEdiNameBeforePrefix(name);
        eltSchema.name = OpenEdiUtils.fixUpName(eltSchema.name);
        // asText(null) leaves elementId null when the id key is missing.
        eltSchema.elementId = elementNode.path(ELEMENT_ID).asText(null);

        // A direct $ref may already make this an enum or a composite before the items check runs.
        if (elementNode.has("$ref")) {
            eltSchema.resolveRef(elementNode, schema);
        }
        // For a referenced item, the array flag goes on the referenced composite, not on this
        // element's isArray. Inline items become a string array. On this branch the lengths and
        // scale stay null.
        if ( elementNode.has("items") ) {
            // Looks like this is an array
            JsonNode itemsNode = elementNode.get("items");
            if (itemsNode.has("$ref")) {
                eltSchema.resolveRef(itemsNode, schema);
                if ( eltSchema.compositeElement != null ) {
                    eltSchema.compositeElement.isArray(true);
                }
                else {
                    log.warn("We expected a composite element!");
                }
            }
            else {
                eltSchema.isArray = true;
                eltSchema.type = EdiDataType.STRING;
            }
        }
        else {
            eltSchema.parseCodeRefs(name, elementNode, schema);
            String format = elementNode.path("format").asText();
            // Any allOf node sets ENUM first, so the format decides the type only when nothing
            // else did.
            if ( eltSchema.type == null ) {
                eltSchema.type = EdiDataType.fromOpenEdiFormat(format);
            }
            // Missing limits read as -1, so on this branch maxLength is never null.
            eltSchema.minLength = elementNode.path("minLength").asInt(-1);
            eltSchema.maxLength = elementNode.path("maxLength").asInt(-1);
            eltSchema.scale = EdiDataType.extractScale(format);

            // Example: format starting with TELCO, type NUMERIC, scale 0, maxLength 10 becomes
            // STRING. maxLength 9, or a format with no extracted scale (scale() gives -1), stays
            // NUMERIC.
            if (StringUtils.startsWithIgnoreCase(format, InputStandardType.NCPDP.openEdiId()) &&
                    eltSchema.type == EdiDataType.NUMERIC && eltSchema.scale() == 0 &&
                    eltSchema.maxLength >= 10 ) {
                log.debug("Implicitly setting string data type for {}", name);
                eltSchema.type = EdiDataType.STRING;
            }
        }

        return eltSchema;
    }

    public static ElementSchema valueElement() {
        ElementSchema eltSchema = new ElementSchema();
        eltSchema.type = EdiDataType.STRING;
        eltSchema.name = "value";
        eltSchema.isRequired = true;
        return eltSchema;
    }

    /**
     * Any allOf node makes the type ENUM, and each referenced enum's values are merged in. A ref
     * that resolves to a composite switches the type to COMPOSITE instead. An empty value set only
     * logs a warning.
     */
    private void parseCodeRefs(String name, JsonNode elementNode, TransactionSchema schema) {
        JsonNode allOfNode = elementNode.get("allOf");
        if (allOfNode != null) {
            type = EdiDataType.ENUM;
            if ( allOfNode.isArray() ) {
                Iterator<JsonNode> refsIter = allOfNode.elements();
                while (refsIter.hasNext()) {
                    JsonNode refNode = refsIter.next();
                    resolveRef(refNode, schema);
                }
            }
            else {
                resolveRef(allOfNode, schema);
            }
            if (enumValues.isEmpty()) {
                log.warn("allOf node without refs inside {}", name);
            }
        }
    }

    /**
     * A missing $ref reads as an empty string. Components that are neither enum nor composite
     * leave the element unchanged.
     */
    private void resolveRef(JsonNode refNode, TransactionSchema schema) {
        String ref = refNode.path("$ref").asText();
        SchemaComponent schemaComp = schema.findSchemaComponentByRef(ref);
        if (schemaComp instanceof EnumSchema enumSchema) {
            enumValues.addAll(enumSchema.enumValues());
        }
        else if ( schemaComp instanceof CompositeElementSchema compositeElementSchema ) {
            type = EdiDataType.COMPOSITE;
            compositeElement = compositeElementSchema;
        }
    }

    /**
     * Treats a node as an element if it has the element id key, a $ref or a type key.
     */
    public static boolean isElement(JsonNode jsonNode) {
        return jsonNode.has(ELEMENT_ID) || jsonNode.has("$ref") ||
                jsonNode.has("type");
    }

    /**
     * Scale and length are copied only when set, so elements from the items branch keep the
     * dictionary's defaults. Composite children come from the composite's own conversion.
     */
    public ElementWithChildrenDictionary toLegacyElementDictionary() {
        ElementWithChildrenDictionary eltDict = new ElementWithChildrenDictionary();
        eltDict.ediDataType(type).jsonName(name).setIndex(position);
        if (scale != null) {
            eltDict.scale(scale);
        }
        if (maxLength != null ) {
            eltDict.length(maxLength);
        }
        eltDict.isArray(isArray);
        if ( compositeElement != null ) {
            List<ElementWithChildrenDictionary> subEltDicts = compositeElement.eltsToLegacyElementDictionaries();
            eltDict.setSubElements(subEltDicts);
        }
        return eltDict;
    }

    /**
     * Always tags the field as NCPDP, and passes scale through even when it is null.
     */
    public FieldMeta toFieldMeta() {
        return new FieldMeta(InputStandardType.NCPDP, name, type, scale);
    }
}
