/*
 * Holds the PLA segment of a 2310 provider as plain fields, each filled from the element position
 * in its annotation. The class adds no logic of its own.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reason for a change of provider: the PLA segment of loop 2310.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2310", seg = "PLA")
public class ChangeReason extends BaseEdiEntity {

  // 2 change
  @EdiElt(seg = "PLA", pos = 1)
  private String actionCode;

  // 1P provider
  @EdiElt(seg = "PLA", pos = 2)
  private String entityIdentifierCode;

  /**
   * PLA03, read as a date.
   */
  @EdiElt(seg = "PLA", pos = 3)
  private LocalDate effectiveDate;

  /**
   * Position 4 is not mapped, so PLA04 is dropped.
   */
  @EdiElt(seg = "PLA", pos = 5)
  private String maintenanceReasonCode;

}
