/*
 * Immutable pair of a start date and an end date, with fluent accessors date() and dateTo() and a
 * constructor that takes both.
 */
package hdi.edi.parser;

import java.time.LocalDate;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@RequiredArgsConstructor
@Accessors(fluent = true)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class DatePair {

  LocalDate date;
  LocalDate dateTo;
}
