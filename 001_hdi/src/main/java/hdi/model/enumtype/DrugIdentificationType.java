/*
 * Identifies drug code qualifiers. Its single constant, NDC, is known by both an X12 code and an
 * NCPDP code, and reports itself as a medical code.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent=true)
@Slf4j
public enum DrugIdentificationType implements EdiQualifier  {

  NDC("N4", "03", "Drug Info - NDC");

  private final String ediValue;
  private final String ncpdpValue;
  private final String desc;

  public static DrugIdentificationType fromEdi(String ediCode) {
    for (DrugIdentificationType v : values()) {
      // Either code matches ignoring case, so both "N4" and "03" resolve to NDC. Anything else,
      // including null, returns null.
      if (StringUtils.equalsAnyIgnoreCase(ediCode, v.ediValue, v.ncpdpValue)) {
        return v;
      }
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    return true;
  }

}
