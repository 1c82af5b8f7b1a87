/*
 * Maps EDI data-type symbols and OpenEdi format strings to a type constant, and reads a numeric
 * scale from a format's last underscore-separated part. fromOpenEdiFormat splits the format at its
 * first underscore. A "TELCO" prefix turns on the NCPDP rule for D2, and the remainder goes to
 * fromEdi.
 */
package hdi.edi.legacyparser;

import hdi.edi.openedi.OpenEdiNames;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public enum EdiDataType implements OpenEdiNames {
  NUMERIC("N"),
  DECIMAL("R"),
  IDENTIFIER("ID"),
  STRING("AN"),
  DATE("DT"),
  TIME("TM"),
  BINARY("B"),
  /**
   * ENUM shares "ID" with IDENTIFIER, and the values() scan in fromEdi returns the first match, so
   * "ID" yields IDENTIFIER.
   */
  ENUM("ID"),
  COMPOSITE(null);

  private final String ediSymbol;

  private static EdiDataType fromEdi(String ediVal, boolean isNcpdp) {

    // This is a prefix match, so "N2" or "NUM" give NUMERIC before the exact-match loop runs.
    if (StringUtils.startsWithIgnoreCase(ediVal, NUMERIC.ediSymbol)) {
      return NUMERIC;
    }

    if (isNcpdp && StringUtils.equalsIgnoreCase(ediVal, "D2")) {
      // D2 is treated as decimal for NCPDP.
      return DECIMAL;
    }

    for (EdiDataType v : values()) {
      if (StringUtils.equalsIgnoreCase(v.ediSymbol, ediVal)) {
        return v;
      }
    }

    return null;
  }

  public static Integer extractScale(final String format) {

    // openEdiFormat = TELCO_NUMERIC_IDC ==> Numeric type but it is integer and it doesn't present a decimal point.
    final String formatSuffix = StringUtils.substringAfterLast(format, "_");

    // The match is case-sensitive. "TELCO_D2" gives suffix "D2", then "2", then 2.
    // "TELCO_NUMERIC_IDC" gives "IDC", which returns null. A bare "N" leaves "", which isNumeric
    // rejects.
    if (StringUtils.startsWithAny(formatSuffix, "D", "N")) {
      final String possibleDigits = StringUtils.substring(formatSuffix, 1);

      if (StringUtils.isNumeric(possibleDigits)) {
        return Integer.parseInt(possibleDigits);
      }
    }

    return null;
  }

  public static EdiDataType fromOpenEdiFormat(final String openEdiFormat) {
    if (StringUtils.isBlank(openEdiFormat)) return null;
    // "TELCO_D2" splits into prefix TELCO and suffix D2, giving DECIMAL. "AN" has no underscore,
    // so its suffix is empty and the whole string is looked up.
    final String suffix = StringUtils.substringAfter(openEdiFormat, "_");
    final String prefix = StringUtils.substringBefore(openEdiFormat, "_");
    return fromEdi(StringUtils.isBlank(suffix) ? openEdiFormat : suffix, StringUtils.equalsIgnoreCase(prefix, "TELCO"));
  }
}
