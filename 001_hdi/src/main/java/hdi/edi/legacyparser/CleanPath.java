/*
 * Sanitizes strings one character at a time, replacing every character outside an allowed set with
 * '%', so the output always has the same length as the input. The two public methods share the
 * same digit and letter scan and differ only in the extra punctuation they let through. Null input
 * returns null.
 */
package hdi.edi.legacyparser;

public class CleanPath {

  // =========================================================== Class Methods
  public static String cleanFilePath(String aString) {
    // Besides letters and digits, this keeps space and + - . / : \ _, so "a b?.txt" becomes "a
    // b%.txt".
    if (aString == null) {
      return null;
    }
    String cleanString = "";
    for (int i = 0; i < aString.length(); ++i) {
      // Each input character maps to exactly one output character, which is why the length never
      // changes.
      cleanString += cleanFilePathChar(aString.charAt(i));
    }
    return cleanString;
  }

  public static String cleanStringAlphaNum(String aString) {
    // Only space and @ survive besides letters and digits, so "a.b@c" becomes "a%b@c".
    if (aString == null) {
      return null;
    }
    String cleanString = "";
    for (int i = 0; i < aString.length(); ++i) {
      cleanString += cleanStringAlphaNumChar(aString.charAt(i));
    }
    return cleanString;
  }

  // ========================================================= Private Methods
  private static char cleanStringAlphaNumChar(char aChar) {

    // 0-9 A-Z a-z
    for (int i = 48; i < 58; ++i) {
      // The three loops check the ASCII code ranges 48-57, 65-90 and 97-122, so non-ASCII letters
      // such as 'é' become '%'.
      if (aChar == i) {
        return (char) i;
      }
    }
    for (int i = 65; i < 91; ++i) {
      if (aChar == i) {
        return (char) i;
      }
    }
    for (int i = 97; i < 123; ++i) {
      if (aChar == i) {
        return (char) i;
      }
    }
    switch (aChar) {
      case 32: // space
      case 64: // at
        return aChar;
      default:
        // Any character not matched above, including a tab or newline, turns into '%'.
        return '%';
    }
  }

  private static char cleanFilePathChar(char aChar) {

    // a-z A-Z 0-9
    for (int i = 48; i < 58; ++i) {
      if (aChar == i) {
        return (char) i;
      }
    }
    for (int i = 65; i < 91; ++i) {
      if (aChar == i) {
        return (char) i;
      }
    }
    for (int i = 97; i < 123; ++i) {
      if (aChar == i) {
        return (char) i;
      }
    }
    switch (aChar) {
      case 32: // space
      case 43: // plus
      case 45: // dash
      case 46: // period
      case 47: // forward slash
      case 58: // colon
      case 92: // back slash
      case 95: // underscore
        return aChar;
      default:
        // '%' also replaces characters such as '?', '*' and '%' itself, since none of them is
        // listed above.
        return '%';
    }
  }
}
//==============================================================================
