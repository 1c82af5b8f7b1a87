/*
 * Defines the common view of an EDI qualifier, a code value with a description, and supplies
 * defaults so implementations need only ediValue, desc and name. The static helpers work on enums
 * in general: they build CodeEntity lists, collect names, compare constants by name and format
 * names.
 */
package hdi.edi.qualifier;

import hdi.codeent.CodeEntity;
import hdi.util.FormattingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * Interface to model qualifiers that describe a claim element type.

 * More specific qualifier types implement this Interface.
 */
public interface EdiQualifier {
  String ediValue();

  String desc();

  String name();

  default void setDesc(String desc) {}

  default String ediEltId() { return null; }

  default String codeSource() { return null; }

  default String toSummaryString() { return desc(); }

  default String descAndCode() { return FormattingUtils.formatDescCode(ediValue(), desc()); }

  default String qualifierType() {
    return getClass().getName();
  }

  default String qualifierShortType() {
    return getClass().getSimpleName();
  }

  default boolean isMedicalCode() { return false; }

  /**
   * Returns the text before the first space of desc, or all of it if there is no space:
   * "Information Source" gives "Information".
   */
  default String shortDesc() {
    return StringUtils.substringBefore(desc(), " ");
  }

  default CodeEntity toCodeEntity() { return null; }

  /**
   * Calls toCodeEntity on each constant that implements EdiQualifier and whose toString is not
   * "NONE"; constants that keep the default toCodeEntity add null entries.
   */
  static <E extends Enum<E>> List<CodeEntity> toCodeEntities(Class<E> enumClass) {
    List<E> enumList = EnumUtils.getEnumList(enumClass);
    List<CodeEntity> codeEntities = new ArrayList<>();
    for (E enumVal : enumList) {
      if (enumVal instanceof EdiQualifier ediQualifier && !StringUtils.equals("NONE", enumVal.toString())) {
        codeEntities.add(ediQualifier.toCodeEntity());
      }
    }
    return codeEntities;
  }

  static Set<String> enumsToVals(Collection<? extends Enum<?>> enums) {
    Set<String> vals = new HashSet<>();
    for (Enum<?> enm : enums) {
      vals.add(enm.name());
    }
    return vals;
  }

  /**
   * Compares by name only, so constants of different enum types with the same name count as equal;
   * a null enumToCheck never matches.
   */
  static boolean isOneOf(Enum<?> enumToCheck, Enum<?>... allowedValues) {
    if (enumToCheck == null) {
      return false;
    }

    for (Enum<?> allowedValue : allowedValues) {
      if (enumToCheck.name().equals(allowedValue.name())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Swaps underscores for dashes and lowercases: "PAYMENT_METHOD" becomes "payment-method".
   */
  static String enumNameToNameWithDashes(String enumName) {
    return StringUtils.replace(enumName, "_", "-").toLowerCase();
  }

  static Set<String> classesToStrings(Collection<Class<?>> enumClasses) {
    Set<String> vals = new HashSet<>();
    for (Class<?> clazz : enumClasses) {
      vals.add(clazz.getName());
    }
    return vals;
  }

  default String toNameAndCode() {
    return name() + " (" + ediValue() + ")";
  }
}
