package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Identification card of a health coverage: the IDC segment of loop 2300.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2300", seg = "IDC")
public class IdCard extends BaseEdiEntity {

  @EdiElt(seg = "IDC", pos = 1)
  private String planCoverageDescription;

  // D dental, H health, P prescription drug
  @EdiElt(seg = "IDC", pos = 2)
  private String idCardTypeCode;

  /**
   * BigDecimal holds whatever numeric value IDC03 carries, without truncating it.
   */
  @EdiElt(seg = "IDC", pos = 3)
  private BigDecimal idCardCount;

  // 1 add, 2 change, RX replace
  @EdiElt(seg = "IDC", pos = 4)
  private String actionCode;

}
