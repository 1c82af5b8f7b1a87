/*
 * Lists the adjustment reason and remark code kinds. Only RARC carries an X12 qualifier code; CARC
 * and PARC have a null code and just a description.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@Slf4j
public enum CarcRarcType implements EdiQualifier {

  CARC(null, "Claim Adjustment Reason Code"),
  PARC(null, "Provider Level Adjustment Reason Code"),
  RARC("HE", "Remark Code");

  private final String ediValue;
  private final String desc;

}
