/*
 * Names the X12 date format qualifiers, such as D8 for a single date and RD8 for a date period.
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
public enum DateFormatType implements EdiQualifier {

  DATE("D8", "Date"),
  DATE_PERIOD("RD8", "Date Period"),
  DATE_TIME("DT", "Date and Time"),
  TIME("TM", "Time Expressed in Format HHMM");

  private final String ediValue;
  private final String desc;

  /**
   * A linear, case-insensitive match on the code; for example, "rd8" gives DATE_PERIOD. It returns
   * null for null or unrecognized input.
   */
  public static DateFormatType fromEdi(String ediCode) {
    for (DateFormatType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }
}
