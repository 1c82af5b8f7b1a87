/*
 * Holds one composite status element from an STC segment: the category code, status code and
 * entity code by component position, with the entity code also translated to an EntityRole.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.model.orgperson.EntityRole;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(desc = "Contains sub-elements of the composite healthcare claim status element (STC01,STC10,STC11)")
@ToString
@Accessors(fluent = true)
public class StatusCodeInfo {
    @EdiElt(pos = 1)
    @Prop(edi = "STC01-1")
    @Getter
    private String categoryCode;

    @Getter
    private CodeEntity category;

    @EdiElt(pos = 2)
    @Prop(edi = "STC01-2")
    @Getter
    private String statusCode;

    @Getter
    private CodeEntity status;

    @Prop(edi = "STC01-3")
    @Getter
    private String entityCode;

    /**
     * The position-3 mapping sits on this setter rather than on the field, so every mapped entity
     * code also sets entityRole from it. Writing entityCode any other way would leave entityRole
     * out of step with the code.
     */
    @EdiElt(pos = 3)
    public StatusCodeInfo entityCode(String entityCode) {
        this.entityCode = entityCode;
        this.entityRole = EntityRole.fromEdi(entityCode);
        return this;
    }

    @Getter
    private EntityRole entityRole;

}
