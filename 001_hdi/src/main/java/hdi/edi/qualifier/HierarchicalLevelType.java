/*
 * Maps hierarchical level codes, numeric or letter, to level constants with descriptions.
 */
package hdi.edi.qualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public enum HierarchicalLevelType implements EdiQualifier {
  SUBSCRIBER_HIER ("22", "Subscriber"),
  DEPENDENT_HIER ("23", "Dependent"),
  INFO_SOURCE_HIER ("20", "Information Source"),
  INFO_RECEIVER ("21","Information Receiver"),
  PROVIDER_OF_SERVICE ("19", "Provider of Service"),
  PATIENT("PT", "Patient");

  private final String ediValue;
  private final String desc;

  /**
   * Scans the constants ignoring case, so "pt" and "PT" both give PATIENT; an unknown or null code
   * returns null, which QualifierResolver turns into an EdiQualifierEnt.
   */
  public static HierarchicalLevelType fromEdi(String ediCode) {
    for (HierarchicalLevelType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }
}
