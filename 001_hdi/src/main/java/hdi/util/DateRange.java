/*
 * Represents a date range either by fixed from/to dates or by a TimePeriod whose type decides the
 * bounds. CUSTOM returns the stored fields and ALL returns null for both. Any other type computes
 * its bounds from the current date on each call, so two calls can differ across midnight.
 */
package hdi.util;

import java.time.LocalDate;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple container for date ranges. Uses java.time.LocalDate.
 */
@ToString
@Accessors(fluent = true)
public class DateRange {
  private LocalDate from;
  private LocalDate to;
  @Getter
  @ToString.Exclude
  private TimePeriod timePeriod;

  public DateRange() {
    this.timePeriod = TimePeriod.CUSTOM;
  }

  public DateRange(LocalDate from, LocalDate to) {
    this.from = from;
    this.to = to;
    this.timePeriod = TimePeriod.CUSTOM;
  }

  /**
   * Leaves from and to null, because they are read only when the period's type is CUSTOM.
   */
  public DateRange(TimePeriod timePeriod) {
    this.timePeriod = timePeriod;
  }

  public LocalDate from() {
    // The no-arg constructor gives a CUSTOM range, so from() and to() return the stored fields.
    if (timePeriod.type() == TimePeriod.Type.CUSTOM) {
      return from;
    } else if (timePeriod.type() == TimePeriod.Type.ALL) {
      return null;
    } else {
      return timePeriod.getStartDate(LocalDate.now());
    }
  }

  public LocalDate to() {
    if (timePeriod.type() == TimePeriod.Type.CUSTOM) {
      return to;
    } else if (timePeriod.type() == TimePeriod.Type.ALL) {
      return null;
    } else {
      return timePeriod.getEndDate(LocalDate.now());
    }
  }

  /**
   * The only string handled is the year.
   */
  public static DateRange fromPeriodString(String periodString) {
    periodString = StringUtils.trimToNull(periodString);
    // Only a trimmed string of exactly four characters is read as a year, e.g. "1999" gives 1
    // January to 31 December 1999. A non-numeric four-character string makes parseInt throw
    // NumberFormatException, and any other length gives a CUSTOM range with null bounds.
    if (periodString != null && periodString.length() == 4) {
      var year = Integer.parseInt(periodString);
      LocalDate from = LocalDate.of(year, 1, 1);
      LocalDate to = LocalDate.of(year, 12, 31);
      return new DateRange(from, to);
    }
    return new DateRange(null, null);
  }
}
