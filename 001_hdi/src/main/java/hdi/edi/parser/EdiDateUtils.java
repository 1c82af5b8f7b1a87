/*
 * Converts between EDI date and time text and java.time values using fixed patterns: yyyyMMddHHmm
 * for date-times, yyyyMMdd for dates and HHmm for times.
 */
package hdi.edi.parser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class EdiDateUtils {

  /**
   * Lombok's UtilityClass makes these fields and the methods below static.
   */
  public DateTimeFormatter EDI_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
  public DateTimeFormatter EDI_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
  public DateTimeFormatter EDI_ISA_DATE_FORMAT = DateTimeFormatter.ofPattern("yyMMdd");
  public DateTimeFormatter EDI_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmm");

  /**
   * BASIC_ISO_DATE reads the same eight-digit yyyyMMdd layout as EDI_DATE_FORMAT.
   */
  public LocalDate localDateFromStr(String dtStr) {
    return LocalDate.parse(dtStr, DateTimeFormatter.BASIC_ISO_DATE);
  }

  public LocalTime localTimeFromStr(String dtStr) {
    return LocalTime.parse(dtStr, EdiDateUtils.EDI_TIME_FORMAT);
  }

  /**
   * Tries the twelve-character date-time pattern first. If that fails, the text is parsed again as
   * an eight-digit date and set to midnight. Text that fits neither pattern throws
   * DateTimeParseException from the second parse.
   */
  public LocalDateTime localDateTimeFromStr(String dtStr) {
    LocalDateTime dt;
    try {
      dt = LocalDateTime.parse(dtStr, EDI_DATE_TIME_FORMAT);
    } catch (DateTimeParseException parseException) {
      var d = EdiDateUtils.localDateFromStr(dtStr);
      dt = d.atStartOfDay();
    }
    return dt;
  }

  public String localDateTimeToStr(LocalDateTime dt) {
    return dt.format(EDI_DATE_TIME_FORMAT);
  }

  public String localDateToStr(LocalDate dt) {
    return dt.format(EDI_DATE_FORMAT);
  }
  public String localTimeToStr(LocalTime dt) {
    return dt.format(EDI_TIME_FORMAT);
  }
}
