/*
 * Maps the two hierarchical child codes to enum constants with descriptions.
 */
package hdi.edi.qualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public enum HierarchicalChildType implements EdiQualifier {
  NO_SUBORDINATES("0","No subordinate segments"),
  CONTAINS_SUBORDINATES("1","Contains subordinate segments");

  private final String  ediValue;
  private final String  desc;

  /**
   * Scans the constants ignoring case: "1" yields CONTAINS_SUBORDINATES, and an unknown or null
   * code yields null.
   */
  public static HierarchicalChildType fromEdi(String ediCode) {
    for (HierarchicalChildType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }
}
