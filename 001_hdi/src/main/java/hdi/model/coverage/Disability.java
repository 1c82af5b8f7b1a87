/*
 * Holds a DSB segment of loop 2200. The disability type and diagnosis are mapped by element
 * position. Only the disability DTP children supply the from and to dates.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiSeg;
import hdi.model.DateTimePeriod;
import hdi.model.enumtype.DateType;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Disability of a member: the DSB segment of loop 2200 with its eligibility dates (DTP 360/361).
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2200", seg = "DSB")
public class Disability extends BaseEdiEntity {

  // 1 short term, 2 long term, 3 permanent or total, 4 no disability
  @EdiElt(seg = "DSB", pos = 1)
  private String disabilityTypeCode;

  /**
   * DSB07, the qualifier for the code in DSB08.
   */
  @EdiElt(seg = "DSB", pos = 7)
  private String diagnosisCodeQualifier;

  @EdiElt(seg = "DSB", pos = 8)
  private String diagnosisCode;

  /**
   * Set only by a DTP of type DISABILITY_FROM; a repeat overwrites it.
   */
  @Prop(dateType = DateType.DISABILITY_FROM)
  private LocalDate dateFrom;

  /**
   * Set only by a DTP of type DISABILITY_TO; a repeat overwrites it.
   */
  @Prop(dateType = DateType.DISABILITY_TO)
  private LocalDate dateTo;

  @Override
  protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
    // Only date children are handled; any other child entity is ignored.
    if (segEnt instanceof DateTimePeriod dt) {
      if (dt.type() == DateType.DISABILITY_FROM) {
        // A date of any other type falls through both checks and is dropped.
        dateFrom = dt.date();
      } else if (dt.type() == DateType.DISABILITY_TO) {
        dateTo = dt.date();
      }
    }
  }
}
