/*
 * Lists the kinds of transaction the parser tells apart. Each kind has descriptions, an EDI code,
 * an optional subtype code used to build the 005010X implementation reference, a functional
 * identifier code and a CSV-export flag. Lookups by name, EDI code or description ignore case and
 * return null when nothing matches. fromST and fromStElements classify the elements of an ST
 * segment and fall back to UNKNOWN. The remaining methods group kinds and derive export file names
 * and description lists.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.EdiSegment;
import hdi.model.enumtype.TransactionSetType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(fluent = true)
public enum TransactionType {
  /**
   * Columns follow the constructor order: description, EDI description, short description, EDI
   * code, subtype code, functional identifier code, CSV support.
   */
  PROF("Professional",          "Claim - EDI 837P",             "Prof",     "837P",     "222",  "HC", true),
  DENTAL("Dental",              "Dental Claim - EDI 837D",      "Dent",     "837D",     "224",  "HC", false),
  INST("Institutional",         "Claim - EDI 837I",             "Inst",     "837I",     "223",  "HC", true),
  PAYMENT("Payment",            "Payment - EDI 835",            "Pmt",      "835",      null,   "HP", true),
  PHARMACY("Pharmacy",          null,                           "Ph",       "B1",       null,   null, false),
  MEMBER_COVERAGE("Benefit Enrollment and Maintenance", "EDI 834", "Coverage", "834",   null,   null, true),
  CLAIM_ACK("Claim Acknowledgement", "EDI 277CA",               "Coverage", "277CA",    "214",  null, false),
  ALL("All",                    null,                           "All",      null,       null,   null, false),
  UNKNOWN("Unknown",            null,                           "Unkn",     null,       null,   null, false),
  ;

  /**
   * Holds descriptions ("Institutional", "Professional"), not constant names.
   */
  public static final List<String> SUPPORTED_TRAN_TYPES = List.of(INST.description(), PROF.description());

  @Getter
  private final String description;

  @Getter
  private final String ediDesc;

  @Getter
  private final String shortDesc;

  @Getter
  private final String ediCode;

  @Getter
  private final String subTypeCode;

  @Getter
  private final String functionalIdentifierCode;

  @Getter private final boolean isCsvSupported;

  TransactionType(final String description, final String ediDesc, final String shortDesc,
      final String ediCode, final String subTypeCode, final String functionalIdentifierCode,
      final boolean isCsvSupported) {
    this.description = description;
    this.ediDesc = ediDesc;
    this.shortDesc = shortDesc;
    this.ediCode = ediCode;
    this.subTypeCode = subTypeCode;
    this.functionalIdentifierCode = functionalIdentifierCode;
    this.isCsvSupported = isCsvSupported;
  }

  /**
   * Matches constant names, so "prof" returns PROF. Null or unknown input returns null.
   */
  public static TransactionType fromName(String name) {
    for (TransactionType v : values()) {
      if (StringUtils.equalsIgnoreCase(name, v.name())) {
        return v;
      }
    }
    return null;
  }

  /**
   * ALL is the first constant with a null EDI code, so a null argument returns ALL. "837p" returns
   * PROF.
   */
  public static TransactionType fromEdiCode(String ediCode) {
    for (TransactionType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediCode())) {
        return v;
      }
    }
    return null;
  }

  /**
   * Only PROF, INST, PAYMENT and MEMBER_COVERAGE are flagged, so this returns "837P, 837I, 835,
   * 834".
   */
  public static String getListOfCsvSupportedEdiCodes() {
    return Arrays.stream(TransactionType.values())
        .filter(TransactionType::isCsvSupported)
        .map(TransactionType::ediCode)
        .collect(Collectors.joining(", "));
  }

  /**
   * Every description is non-null, so null input returns null.
   */
  public static TransactionType fromDescription(String desc) {
    for (TransactionType v : values()) {
      if (StringUtils.equalsIgnoreCase(desc, v.description())) {
        return v;
      }
    }
    return null;
  }

  public boolean isClaim() {
    return this == TransactionType.DENTAL || this == TransactionType.PROF || this == TransactionType.INST;
  }

  /**
   * Claims, payments, member coverage and claim acknowledgements count as object-model kinds;
   * PHARMACY, ALL and UNKNOWN do not.
   */
  public boolean isObjectModel() {
    return isClaim() || this == PAYMENT || this == MEMBER_COVERAGE || this == CLAIM_ACK;
  }

  public String fileNameForExport() {
    String fileName;
    if (isClaim()) {
      fileName = "claim";
    } else if (this== PAYMENT) {
      fileName = "payment";
    } else if (this == MEMBER_COVERAGE) {
      fileName = "member";
    } else {
      // CLAIM_ACK, PHARMACY, ALL and UNKNOWN all export as "exported-item".
      fileName = "exported-item";
    }
    return fileName;
  }

  public static TransactionType fromST(EdiSegment seg) {
    // A segment that is not ST yields null, not UNKNOWN.
    if (seg.type() != SegmentType.ST) {
      return null;
    }
    var mainType = seg.getRawElt(1);
    var tranIdentifier = seg.getRawElt(3);
    return fromStElements(mainType, tranIdentifier);
  }

  public static TransactionType fromStElements(String transactionSetIdentifierCode,
      String implementationConventionReference) {

    // Each check accepts either the EDI value or the constant name of TransactionSetType. The
    // checks run in order: payment, member coverage, claim status (which also needs "214" in the
    // reference), then claim.
    if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.ediValue()) || StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.PAYMENT.name())) {
      return PAYMENT;
    }
    if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.MEMBER_COVERAGE.ediValue()) || StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.MEMBER_COVERAGE.name())) {
      return MEMBER_COVERAGE;
    }
    if (StringUtils.equalsAnyIgnoreCase(transactionSetIdentifierCode, TransactionSetType.CLAIM_STATUS.ediValue(), TransactionSetType.CLAIM_STATUS.name())
        && StringUtils.containsAnyIgnoreCase(implementationConventionReference, "214")) {
      return CLAIM_ACK;
    }
    if (StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.ediValue()) || StringUtils.equals(transactionSetIdentifierCode, TransactionSetType.CLAIM.name())) {
      // The subtype is found by substring, so "005010X222A1" contains "222" and gives PROF.
      // Because the checks run in order, a reference that contains both "222" and "223" resolves
      // to PROF.
      if (StringUtils.containsAnyIgnoreCase(implementationConventionReference, "222", "291", "298")) {
        return PROF;
      }
      if (StringUtils.containsAnyIgnoreCase(implementationConventionReference, "223", "292", "299")) {
        return INST;
      }
      if (StringUtils.containsIgnoreCase(implementationConventionReference, "224")) {
        return DENTAL;
      }
    }
    // A claim whose reference has none of these codes, and any unmatched identifier, ends here.
    return UNKNOWN;
  }

  public String implementationConventionReference() {
    if (this.subTypeCode == null) {
      return null;
    }
    // For example, PROF gives "005010X222". Kinds without a subtype, such as PAYMENT, give null.
    return "005010X" + this.subTypeCode;
  }

  public static List<String> descriptions() {
    // Includes ALL and UNKNOWN, in declaration order.
    return Arrays.stream(values()).map(TransactionType::description).collect(Collectors.toList());
  }

  public static List<String> descriptions(Collection<TransactionType> transactionTypes) {
    return transactionTypes.stream().map(TransactionType::description).collect(Collectors.toList());
  }
}
