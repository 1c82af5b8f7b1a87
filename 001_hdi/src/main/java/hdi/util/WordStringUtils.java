/*
 * Static helpers for display text. They handle simple "s" plurals and singulars, capitalization,
 * labels from enum constant names, Y/N flags and splitting comma-separated or variable-length
 * inputs into lists.
 */
package hdi.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class WordStringUtils {

  public static String pluralize(String word, long count) {
    // Only a count of exactly 1 keeps the word. A count of 0 or a negative count also gets "s".
    if (count == 1) return word;
    return word + "s";
  }

  public static String capitalize(String s) {
    // Lowercasing first turns "hELLO" into "Hello".
    return StringUtils.capitalize(StringUtils.toRootLowerCase(s));
  }

  public static String singularize(String word, Number count) {
    // A null count or any count other than 1 returns the word as given. Otherwise the trailing run
    // of lowercase 's' characters is removed, so "claims" becomes "claim".
    if (count == null || count.intValue() != 1) return word;

    if (StringUtils.endsWithIgnoreCase(word, "s")) {
      return StringUtils.stripEnd(word, "s");
    } else {
      return word;
    }
  }

  public static String enumNameToDesc(Enum<?> e) {
    // "CLAIM_TYPE" becomes "Claim Type" here, and enumNameToObjName then removes the spaces to
    // give "ClaimType".
    String lowercase = e.name().toLowerCase().replace('_', ' ');
    return WordUtils.capitalize(lowercase);
  }

  public static String enumNameToObjName(Enum<?> e) {
    String s = enumNameToDesc(e);
    return StringUtils.remove(s, ' ');
  }

  public static List<String> createList(String... items) {
    List<String> l = new ArrayList<>();
    for (String i : items) {
      // Null and whitespace-only items are dropped, but kept items are added as given, without
      // stripping.
      if (StringUtils.stripToNull(i) != null) {
        l.add(i);
      }
    }
    return l;
  }

  public static String decodeYN(String yn) {
    // Only "Y" or "y" gives "Yes". Null and every other value give "No".
    if (StringUtils.equalsIgnoreCase("Y", yn)) return "Yes";
    return "No";
  }

  public static List<String> listStringToList(String patternString) {
    List<String> patternList =
        List.of(StringUtils.splitByWholeSeparator(patternString, ","));
    return patternList.stream().map(StringUtils::strip).toList();
  }

  /**
   * Counts occurrences of the given char at the start of the string, scanning up to and
   * including the first non-whitespace character.
   */
  public static int countNumberOfCharInWhitespace(String s, char c) {
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      char curChar = s.charAt(i);
      if (curChar == c) {
        count++;
      }
      // The loop stops after the first non-whitespace character, so c is counted only while it is
      // whitespace or at that first character. With c as a space, "   x" gives 3, while "##" with
      // c as '#' gives 1.
      if (!Character.isWhitespace(curChar)) {
        break;
      }
    }
    return count;
  }
}
