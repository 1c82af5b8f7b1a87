/*
 * Maps claim or encounter identifier qualifier codes to constants with descriptions.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public enum ClaimOrEncounterIdentifierType implements EdiQualifier {

  SUBROGATION("31", "Subrogation Demand"),
  CHARGEABLE("CH", "Chargeable"),
  REPORTING("RP", "Reporting"),
  RECEIPT_ACK_ADVICE("TH", "Receipt Acknowledgment Advice"),
  DG("DG", "");

  private final String ediValue;
  private final String desc;
  /**
   * Returns the first constant whose code equals the input ignoring case; for example, "ch" gives
   * CHARGEABLE. A null or unmatched input gives null, and the null check skips any constant
   * without a code.
   */
  public static ClaimOrEncounterIdentifierType fromEdi(String ediCode) {
    for (ClaimOrEncounterIdentifierType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }

}
