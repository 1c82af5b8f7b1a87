/*
 * Describes one property of a generated schema and controls how Jackson writes it. Internal fields
 * are ignored, and the keys come from getters that derive type, format, items, $ref and
 * description from the OpenApiDataType and the referenced type name. Instances are built from a
 * dictionary field, or from an ObjType so that they point at another schema file.
 */
package hdi.edi.dict.openapi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import hdi.edi.dict.DictField;
import hdi.edi.dict.annotations.ObjType;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonPropertyOrder({"description", "type", "format", "items"})
public class OpenApiProp
{
    @JsonIgnore
    private String name;
    @JsonIgnore
    private OpenApiDataType type;
    private Boolean isRequired;
    @JsonIgnore
    private boolean arrayFlag = false;
    @JsonIgnore
    private String refObjName;
    @JsonIgnore
    private String desc;
    private String defaultValue;
    @JsonIgnore
    private String ediStr;

    public OpenApiProp(ObjType refObjType) {
        refObjName = refObjType.typeName();
        type = OpenApiDataType.OBJECT;
    }

    @JsonGetter("type")
    public String getTypeForSerialization() {
        // Object props write no type key, only a $ref. With a NON_NULL mapper the null is dropped.
        if (type != OpenApiDataType.OBJECT)
            return type.str();
        return null;
    }

    // Written as description through getter detection. For example, desc Order id with EDI string
    // X gives "Order id. EDI: X", and when both parts are blank the result is null.
    public String getDescription() {
        String descStr = "";
        if (StringUtils.isNotBlank(desc)) {
            descStr += desc;
        }
        if (StringUtils.isNotBlank(ediStr)) {
            if (StringUtils.isNotBlank(descStr)) {
                descStr += ". ";
            }
            descStr += "EDI: " + ediStr;
        }
        return StringUtils.stripToNull(descStr);
    }

    @JsonGetter("items")
    public Map<String, String> getItemsForArray() {
        // For array items, string and integer element types become inline types, and any other
        // element type becomes a $ref to its schema file.
        if (type == OpenApiDataType.ARRAY) {
            HashMap<String, String> map = new HashMap<>();
            if (ObjType.STRING.typeName().equals(refObjName)) {
                map.put("type", ObjType.STRING.name().toLowerCase());
            } else if (ObjType.INTEGER.typeName().equals(refObjName)) {
                map.put("type", "integer");
                map.put("format", "int32");
            } else {
                map.put("$ref", getObjectRef(refObjName));
            }
            return map;
        }
        return null;
    }

    private static String getObjectRef(String objectName) {
        // Always a yaml path relative to the schema directory, e.g. Address gives ./Address.yaml.
        return "./" + objectName + ".yaml";
    }

    @JsonGetter("format")
    public String getFormatForSerialization() {
        return type.format();
    }

    @JsonGetter("$ref")
    public String getRef() {
        if (type != OpenApiDataType.OBJECT)
            return null;

        // An object prop must name its target. A blank name, or one containing none in any case,
        // throws when the ref is read.
        if (StringUtils.isBlank(refObjName))
            throw new IllegalStateException("RefObjName is null or empty but the type is Object." +
                    "Name: " + name);
        if (StringUtils.containsIgnoreCase(refObjName, "None"))
            throw new IllegalStateException("RefObjName is None: " + name);

        return getObjectRef(refObjName);
    }

    public static OpenApiProp fromDicField(DictField dictField) {
        OpenApiProp prop = new OpenApiProp();
        prop.name = dictField.name();
        prop.desc = StringUtils.stripToNull(dictField.getDescriptionStr());
        prop.type = dictField.type().openApiDataType();

        // An OBJECT field whose object type is STRING is written as a plain string rather than a
        // reference. Otherwise the object type's name becomes the ref target, and array props use
        // it for their items entry.
        if (prop.type == OpenApiDataType.OBJECT && dictField.objType() == ObjType.STRING) {
            prop.type = OpenApiDataType.STRING;
        } else if (dictField.objType() != null) {
            prop.refObjName = dictField.objType().typeName();
        }
        prop.ediStr = dictField.getEdiStr();

        return prop;
    }
}
