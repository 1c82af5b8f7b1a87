/*
 * Holds four positional elements of a language segment, with fluent getters, value equality and
 * field-level JSON; Member stores one as its language info.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LanguageInfo extends BaseEdiEntity {

  /**
   * For LUI*LA**FRE*DR1 this is LA, position 2 is empty, then FRE and DR1.
   */
  @EdiElt(pos = 1)
  private String codeQualifier;

  @EdiElt(pos = 2)
  private String code;

  @EdiElt(pos = 3)
  private String languageDescription;

  @EdiElt(pos = 4)
  private String languageUseIndicator;

}
