/*
 * Holds the values of one DN1 segment. populateFromSegInitial hands the segment to a shared
 * EdiObjectMapper, and each field is tagged with the DN1 element position it takes. Lombok
 * supplies fluent getters, value equality and both constructors, and Jackson serializes the fields
 * directly.
 */
package hdi.model.dental;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
@EdiObj(seg="DN1")
@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class OrthodonticInfo implements EdiEntity {
  /**
   * Static, so one mapper serves every instance; the target object is passed in on each populate
   * call.
   */
  private static final EdiObjectMapper<OrthodonticInfo> mapper = new EdiObjectMapper<>();

  /**
   * The counts are BigDecimal, so a fractional element value is held as given rather than rounded.
   */
  @EdiElt(seg="DN1", pos=1)
  private BigDecimal treatmentMonthsCount;

  @EdiElt(seg="DN1", pos=2)
  private BigDecimal treatmentMonthsRemainingCount;

  @EdiElt(seg="DN1", pos=4)
  private String treatmentIndicator;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
    mapper.populate(this, seg);
  }
}
