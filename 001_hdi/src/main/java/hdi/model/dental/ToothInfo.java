/*
 * Represents a TOO segment. The tooth code comes from element 2 through the shared
 * EdiObjectMapper, and the surface codes come from the composite in element 3, which
 * EdiMappingUtils splits into a list. Only getters and toString are generated, so equality is
 * object identity.
 */
package hdi.model.dental;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiMappingUtils;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@EdiObj(seg="TOO")
@Getter
@Accessors(fluent = true)
@ToString
public class ToothInfo implements EdiEntity {
  private static final EdiObjectMapper<ToothInfo> mapper = new EdiObjectMapper<>();

  @EdiElt(seg="TOO", pos=2)
  private String code;

  /**
   * This field carries Prop rather than EdiElt and is filled by the explicit conversion in
   * populateFromSegInitial.
   */
  @Prop(edi="TOO03", objType=ObjType.STRING)
  private List<String> surfaceCodes;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
    mapper.populate(this, seg);
    // This runs after populate, so the list built here is the value the field ends with.
    surfaceCodes = EdiMappingUtils.convertStringCompositeToList(seg, 3);
  }

}
