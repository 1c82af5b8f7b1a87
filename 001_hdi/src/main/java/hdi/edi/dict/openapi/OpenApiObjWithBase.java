/*
 * Serializes as an allOf list. The first entry is a reference to the base type's schema and the
 * second is the inline object, so the generated schema extends the base.
 */
package hdi.edi.dict.openapi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.edi.dict.annotations.ObjType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@NoArgsConstructor
@ToString
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OpenApiObjWithBase
{
    @JsonIgnore
    private ObjType baseObj;
    private List<Object> allOf = new ArrayList<>();
    @JsonProperty("description")
    private String descr;

    public OpenApiObjWithBase(ObjType baseObj, OpenApiObj obj) {
        // The base is added as an OBJECT prop, which writes only its $ref, e.g. ./Base.yaml.
        allOf.add(new OpenApiProp(baseObj));
        allOf.add(obj);
    }
}
