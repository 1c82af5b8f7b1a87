/*
 * Static helpers that pick the earliest or latest of several possibly null dates and compute age
 * in whole years. Others parse year or year-month strings from their leading four and trailing two
 * characters, or format a date as a year or year-month period string.
 */
package hdi.util;

import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {

  /**
   * Find earliest date for non-null dates. Returns null if all dates are null.
   */
  public static LocalDate earliest(LocalDate... dates) {
    var foundDate = (LocalDate) null;
    for (var d : dates) {
      // A null d never replaces the current result, so nulls anywhere among the arguments are
      // skipped.
      if (foundDate == null && d != null
              || d != null && d.isBefore(foundDate)) {
        foundDate = d;
      }
    }
    return foundDate;
  }

  /**
   * Find latest date for non-null dates. Returns null if all dates are null.
   */
  public static LocalDate latest(LocalDate... dates) {
    var foundDate = (LocalDate) null;
    for (var d : dates) {
      // A null d can set foundDate only while it is still null, which leaves it null, so nulls are
      // skipped as in earliest.
      if (foundDate == null ||
              d != null && d.isAfter(foundDate)) {
        foundDate = d;
      }
    }
    return foundDate;
  }

  /**
   * Age in whole years on the given date.
   * If birthDate == null, return null
   */
  public static Integer age(LocalDate birthDate, LocalDate ageOnThisDate) {
    if (birthDate != null) {
      // Period.between counts complete years, so the age stays one lower until the birthday is
      // reached in ageOnThisDate's year.
      var p = Period.between(birthDate, ageOnThisDate);
      return p.getYears();
    } else {
      return null;
    }
  }

  /**
   * Format of string is YYYY
   */
  public static LocalDate parseYear(String yearStr) {
    var year = extractYear(yearStr);
    if (year < 0) {
      return null;
    }
    return LocalDate.of(year, 1, 1);
  }

  public static LocalDate parseYearMonth(String str) {
    var year = extractYear(str);
    var month = extractMonth(str);
    if (year > 0 && month > 0) {
      return LocalDate.of(year, month, 1);
    }
    return null;
  }

  private static int extractYear(String str) {
    // Only the first four characters are read, and isNumeric rejects null and the empty string, so
    // short or non-digit input gives -1.
    str = StringUtils.left(str, 4);
    if (!StringUtils.isNumeric(str)) {
      return -1;
    }
    return Integer.parseInt(str);
  }

  private static int extractMonth(String str) {
    // Reads only the last two characters, so "1999-07" and "199907" both give 7.
    str = StringUtils.right(str, 2);
    if (!StringUtils.isNumeric(str)) {
      return -1;
    }
    return Integer.parseInt(str);
  }

  public static String dateToPeriod(LocalDate date, ChronoUnit chronoUnit) {
    String period;
    if (ChronoUnit.YEARS == chronoUnit) {
      period =  Integer.toString(date.getYear());
    } else if (ChronoUnit.MONTHS == chronoUnit) {
      // Format YYYY-MM.
      period = date.getYear()  + "-" + StringUtils.leftPad(Integer.toString(date.getMonthValue()), 2, '0');
    } else {
      throw new IllegalArgumentException("We only support month and year. Provided: " + chronoUnit);
    }
    return period;
  }
}
