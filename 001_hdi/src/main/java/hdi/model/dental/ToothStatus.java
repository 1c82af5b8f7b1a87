/*
 * Maps a DN2 segment to a tooth number from element 1 and a status code from element 2, both kept
 * as raw strings. It does this by passing the segment to a static EdiObjectMapper shared across
 * instances. Lombok adds fluent getters, value equality and both constructors.
 */
package hdi.model.dental;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@EdiObj(seg="DN2")
@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ToothStatus implements EdiEntity {
  private static final EdiObjectMapper<ToothStatus> mapper = new EdiObjectMapper<>();

  @EdiElt(seg="DN2", pos=1)
  private String toothNumber;

  @EdiElt(seg="DN2", pos=2)
  private String statusCode;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
    mapper.populate(this, seg);
  }
}
