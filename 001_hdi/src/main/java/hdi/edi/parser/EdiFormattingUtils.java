/*
 * Formats EDI element positions as text of at least two digits.
 */
package hdi.edi.parser;

public class EdiFormattingUtils {

  public static String formatEltPos(int position) {
    // Zero and negative positions give an empty string; 7 becomes "07" and 12 stays "12".
    if (position <= 0) {
      return "";
    }

    String s = String.valueOf(position);
    if (s.length() == 1) {
      return "0" + s;
    }
    return s;
  }
}
