/*
 * Models one OpenAPI object schema: a fixed object type, an optional description, properties in
 * insertion order and an optional required list. The name is held but never serialized.
 */
package hdi.edi.dict.openapi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OpenApiObj {
    private final String type = "object";
    @JsonIgnore
    private final String name;
    @Setter
    @JsonProperty("description")
    private String descr;
    @JsonProperty("properties")
    private final Map<String, OpenApiProp> props = new LinkedHashMap<>();;
    @JsonProperty("required")
    private List<String> required;


    public void addProp(OpenApiProp prop){
        // Props are keyed by name, so a second prop with the same name replaces the first but
        // keeps its original position.
        props.put(prop.name(), prop);
    }

    public void addRequired(String requiredFieldName) {
        // Created on first use, so a schema with no required fields omits the required key under a
        // NON_NULL mapper. Duplicate names are not filtered.
        if (required == null) {
            required = new ArrayList<>();
        }
        required.add(requiredFieldName);
    }
}
