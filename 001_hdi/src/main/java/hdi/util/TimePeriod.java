/*
 * Describes a date window counted back from a given date in whole months or years. endPeriodOffset
 * is how many units back the window ends, with 0 meaning the given date itself, and
 * startPeriodOffset is the window's length in units. Predefined constants set both offsets and a
 * unit. CUSTOM and ALL set only a header and a type. When a year period has a null header,
 * header() derives the label from the computed start year. CLAIM_PERIODS gathers a subset of the
 * constants in a fixed order.
 */
package hdi.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true, fluent = true)
public class TimePeriod {
  public static final TimePeriod THIS_YEAR =
      new TimePeriod("This Year").unitType(ChronoUnit.YEARS).endPeriodOffset(0).startPeriodOffset(1);

  public static final TimePeriod LAST_YEAR =
      new TimePeriod(null).unitType(ChronoUnit.YEARS).endPeriodOffset(1).startPeriodOffset(1);

  public static final TimePeriod YEAR_BEFORE_LAST =
      new TimePeriod(null).unitType(ChronoUnit.YEARS).endPeriodOffset(2).startPeriodOffset(1);

  public static final TimePeriod PREV_PREV_YEAR =
      new TimePeriod(null).unitType(ChronoUnit.YEARS).endPeriodOffset(3).startPeriodOffset(1);

  public static final TimePeriod PREV_PREV_PREV_YEAR =
      new TimePeriod(null).unitType(ChronoUnit.YEARS).endPeriodOffset(4).startPeriodOffset(1);

  public static final TimePeriod THIS_MONTH =
      new TimePeriod("This Month").unitType(ChronoUnit.MONTHS).endPeriodOffset(0).startPeriodOffset(1);

  public static final TimePeriod LAST_MONTH =
      new TimePeriod("Last Month").unitType(ChronoUnit.MONTHS).endPeriodOffset(1).startPeriodOffset(1);

  public static final TimePeriod MONTH_BEFORE_LAST =
      new TimePeriod("Previous Month").unitType(ChronoUnit.MONTHS).endPeriodOffset(2).startPeriodOffset(1);

  /**
   * From a day in month M, the start goes back 6 months to the last day of M-6, plus one day. The
   * window is therefore the five full months before M plus M up to the given date.
   */
  public static final TimePeriod SIX_MONTHS =
      new TimePeriod("Six Months").unitType(ChronoUnit.MONTHS).endPeriodOffset(0).startPeriodOffset(6);
  public static final TimePeriod THREE_MONTHS =
      new TimePeriod("Three Months").unitType(ChronoUnit.MONTHS).endPeriodOffset(0).startPeriodOffset(3);
  public static final TimePeriod PREV_THREE_MONTHS =
      new TimePeriod("Prev. Three Months").unitType(ChronoUnit.MONTHS).endPeriodOffset(3).startPeriodOffset(3);

  /**
   * From a day in month M, it ends on the last day of M-1 and starts on the first of M-3. These
   * are the three full months before M, not a calendar quarter.
   */
  public static final TimePeriod LAST_QUARTER =
      new TimePeriod("Last Quarter").unitType(ChronoUnit.MONTHS).endPeriodOffset(1).startPeriodOffset(3);


  /**
   * These have no unit and keep offsets of -1, so the date-computing methods are for PREDEFINED
   * periods only.
   */
  public static final TimePeriod CUSTOM = new TimePeriod("Custom Dates", Type.CUSTOM);

  public static final TimePeriod ALL = new TimePeriod("None (All Dates)", Type.ALL);

  public enum Type {
    PREDEFINED, CUSTOM, ALL
  }

  /**
   * List.of gives an immutable list that keeps this order.
   */
  public static List<TimePeriod> CLAIM_PERIODS =
      List.of(TimePeriod.ALL,
          THIS_MONTH, LAST_MONTH, THREE_MONTHS, PREV_THREE_MONTHS, SIX_MONTHS, THIS_YEAR, LAST_YEAR,
          CUSTOM
          );


  private String header;
  private Type type;
  /**
   * -1 marks an offset as unset, and every PREDEFINED constant above overrides both.
   */
  private int endPeriodOffset = -1;
  private int startPeriodOffset = -1;
  private ChronoUnit unitType;

  private TimePeriod() {}

  public TimePeriod(String header, Type type) {
    this.header = header;
    this.type = type;
  }

  public TimePeriod(String header) {
    this(header, Type.PREDEFINED);
  }

  public String header() {
    // An explicit header always wins. Otherwise only year periods get a label, recomputed from the
    // current date on each call.
    if (header != null) return header;

    if (unitType == ChronoUnit.YEARS) {
      LocalDate today = LocalDate.now();
      LocalDate startDate = getStartDate(today);
      return Integer.toString(startDate.getYear());
    }
    return null;
  }


  public DateRange getDateRange() {
    // Reading the clock once keeps both ends relative to the same day.
    LocalDate now = LocalDate.now();
    return new DateRange(getStartDate(now), getEndDate(now));
  }

  public LocalDate getEndDate(LocalDate fromThisDate) {
    // An offset of 0 keeps the given, possibly partial, date. Otherwise the date steps back that
    // many units and snaps to the unit's last day. For example, with MONTHS and offset 1 from a
    // day in month M, the end is the last day of M-1.
    if (endPeriodOffset == 0) return fromThisDate;

    LocalDate endDate = fromThisDate.minus(endPeriodOffset, unitType);
    endDate = getLastDateForTheUnitType(endDate, unitType);

    return endDate;
  }

  public LocalDate getStartDate(LocalDate fromThisDate) {
    // The code steps back end plus start units, snaps to that unit's last day, and adds a day to
    // reach the first day of the next unit. For LAST_MONTH from a day in M, that is 2 months back
    // to the last day of M-2, then the first of M-1.
    LocalDate startDate = fromThisDate.minus(endPeriodOffset+startPeriodOffset, unitType);
    startDate = getLastDateForTheUnitType(startDate, unitType);
    return startDate.plusDays(1);
  }

  /**
   * Units other than MONTHS and YEARS return the date unchanged.
   */
  public static LocalDate getLastDateForTheUnitType(LocalDate date, ChronoUnit chronoUnit) {
    if (chronoUnit == ChronoUnit.MONTHS) {
      // Go to last day of the month
      date = LocalDate.of(date.getYear(), date.getMonth(), 1);
      date = date.plusDays(date.lengthOfMonth()-1);
    } else if (chronoUnit == ChronoUnit.YEARS) {
      // Go to last day of the year
      date = LocalDate.of(date.getYear(), 12, 1);
      date = date.plusDays(date.lengthOfMonth()-1);
    }
    return date;
  }

}
