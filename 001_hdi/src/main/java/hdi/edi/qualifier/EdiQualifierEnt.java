/*
 * Wraps a raw EDI code that has no matching qualifier enum, keeping the code, stripped of
 * surrounding whitespace, as both its value and its name. Because desc is always null,
 * toSummaryString returns the code instead of the default desc.
 */
package hdi.edi.qualifier;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@ToString
@Getter
@Accessors(fluent = true)
public class EdiQualifierEnt implements EdiQualifier {
  private final String ediValue;

  public EdiQualifierEnt(String ediValue) {
    this.ediValue = StringUtils.strip(ediValue);
  }

  @Override
  public String desc() {
    return null;
  }

  @Override
  public String toSummaryString() {
    return ediValue;
  }

  @Override
  public String name() {
    return ediValue;
  }

  public static EdiQualifierEnt valueOf(String ediCode) {
    return new EdiQualifierEnt(ediCode);
  }

}
