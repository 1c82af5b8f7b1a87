/*
 * Enumerates the kinds of values the EDI parser handles. Each kind is paired with a broader
 * category and, where one exists, an OpenAPI type. Lookups go three ways: by case-insensitive
 * name, by Java class, and from a date-like constant to its date format qualifier.
 */
package hdi.edi.parser;

import static hdi.edi.parser.DataTypeCategory.COMPLEX;
import static hdi.edi.parser.DataTypeCategory.DATE_OR_TIME_OR_PERIOD;
import static hdi.edi.parser.DataTypeCategory.NUM_DECIMAL;
import static hdi.edi.parser.DataTypeCategory.OTHER;
import static hdi.edi.parser.DataTypeCategory.STRING;

import hdi.edi.dict.openapi.OpenApiDataType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.DateFormatType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum DataType {

  /**
   * Each constant passes its category and OpenAPI type to the constructor Lombok generates for the
   * two final fields. DATE_INTERVAL, ELT_SET, QUALIFIER, CODE_ENTITY and CODE_ENTITY_LIST pass
   * null, so openApiDataType() returns null for them.
   */
  STR(STRING, OpenApiDataType.STRING),
  FLOAT(NUM_DECIMAL, OpenApiDataType.BIG_DEC),
  DOUBLE(NUM_DECIMAL, OpenApiDataType.BIG_DEC),
  DATE(DATE_OR_TIME_OR_PERIOD, OpenApiDataType.DATE),
  DATE_TIME(DATE_OR_TIME_OR_PERIOD, OpenApiDataType.DATE_TIME),
  TIME(DATE_OR_TIME_OR_PERIOD, OpenApiDataType.TIME),
  BIG_DEC(NUM_DECIMAL, OpenApiDataType.BIG_DEC),
  OBJ(OTHER, OpenApiDataType.OBJECT),
  INT(OTHER, OpenApiDataType.INT),
  DATE_INTERVAL(DATE_OR_TIME_OR_PERIOD, null),
  ELT_SET(COMPLEX, null),
  LIST(COMPLEX, OpenApiDataType.ARRAY),
  QUALIFIER(OTHER, null),
  CODE_ENTITY(OTHER, null),
  CODE_ENTITY_LIST(OTHER, null);

  /**
   * INT counts as numeric here although its category is OTHER rather than NUM_DECIMAL, so this
   * check and the category give different answers for INT.
   */
  boolean isNumeric() {
    return this == FLOAT || this == DOUBLE || this == BIG_DEC || this == INT;
  }

  private final DataTypeCategory category;
  private final OpenApiDataType openApiDataType;

  /**
   * Only the four date, time and period constants map to a DateFormatType; every other constant
   * yields null, so callers must handle null.
   */
  public EdiQualifier formatQualifier() {
    return switch (this) {
      case DATE -> DateFormatType.DATE;
      case DATE_TIME -> DateFormatType.DATE_TIME;
      case DATE_INTERVAL -> DateFormatType.DATE_PERIOD;
      case TIME -> DateFormatType.TIME;
      default -> null;
    };
  }

  /**
   * Scans all constants and compares names without regard to case, so "date_time" gives DATE_TIME;
   * a null or unknown name returns null instead of throwing.
   */
  public static DataType fromString(String type) {
    for (final DataType dataType : DataType.values()) {
      if (StringUtils.equalsIgnoreCase(dataType.name(), type)) {
        return dataType;
      }
    }
    return null;
  }

  /**
   * Maps a Java class to the data type used for it.
   */
  public static DataType fromClass(Class<?> cls) {
    // Classes are compared by identity, so subclasses and primitive classes such as int.class fall
    // through to OBJ unless they are enums.
    if (cls == String.class) {
      return STR;
    }
    // Float and Double map to BIG_DEC, so this method never returns FLOAT or DOUBLE.
    if (cls == Float.class || cls == Double.class || cls == BigDecimal.class) {
      return BIG_DEC;
    }
    if (cls == Integer.class ) {
      return INT;
    }
    if (cls == LocalDate.class) {
      return DATE;
    }
    if (cls == LocalDateTime.class || cls == ZonedDateTime.class) {
      return DATE_TIME;
    }
    if (cls == LocalTime.class) {
      return TIME;
    }

    // Only the List and Set interfaces themselves match; a concrete class such as ArrayList.class
    // ends up as OBJ.
    if (cls == List.class || cls == Set.class) {
      return LIST;
    }

    if (cls.isEnum()) {
      return STR;
    }

    return OBJ;
  }
}
