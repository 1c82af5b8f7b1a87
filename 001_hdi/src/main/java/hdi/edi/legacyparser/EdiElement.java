/*
 * Holds one parsed element as a value plus named sub-element values kept in insertion order,
 * serialized under value and subElements.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EdiElement {
    @JsonProperty("value")
    Object value;
    @JsonProperty("subElements")
    Map<String, Object> subElements = new LinkedHashMap<>();

    private List<EltValHolder> eltHolders = new ArrayList<>();
}
