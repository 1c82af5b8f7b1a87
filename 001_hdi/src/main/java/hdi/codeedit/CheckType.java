/*
 * Lists the claim-edit checks together with their category, search name and short and long
 * descriptions. For the rule-based checks, getParameterField builds a labelled UI field from a
 * CodeEditRule and a claim type. hasCodeEditList sorts the checks that carry a code list from
 * those that do not. The nested FromBson and ToBson converters store each constant as its name and
 * read it back without regard to case.
 */
package hdi.codeedit;

import static hdi.codeedit.CheckCategory.CODE_EDIT;
import static hdi.codeedit.CheckCategory.CODE_VALIDITY;
import static hdi.codeedit.CheckCategory.DIAG_CODE_EDIT;
import static hdi.codeedit.CheckCategory.MISSING_INFO;

import hdi.util.UiField;
import hdi.util.WordStringUtils;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.EnumUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum CheckType {

  /**
   * Constructor arguments come in field order: category, search name, desc, short desc, long desc.
   */
  MUE(CODE_EDIT,
      "MUE",
      "Medically Unlikely Edit",
      "MUE",
      "An MUE for a HCPCS/CPT code is the maximum units of service that a provider would report under most"
          + " circumstances for a single beneficiary on a single date of service\n"),
  MAX_AGE(CODE_EDIT, "Age", "Max Age Exceeded", "Max Age", ""),
  MIN_AGE(CODE_EDIT, "Age", "Below Min Age", "Min Age", ""),
  GENDER_EXCLUSION(CODE_EDIT,
      "Gender",
      "Gender Exclusion",
      "Gender Exclusion",
      "Inconsistencies between a patient\u2019s sex and any diagnosis or procedure on the patient\u2019s"
          + " record.\n For example, a male patient with cervical cancer (diagnosis) or a female patient with a"
          + " prostatectomy (procedure).\n"),
  PTP(CODE_EDIT,
      "PTP",
      "Procedure-To-Procedure",
      "PTP",
      "Edits that prevent improper payment when certain codes are \nsubmitted together for Part B-covered services."),
  MANIFESTATION_PRINCIPAL_DIAG_CODE(DIAG_CODE_EDIT,
      "PrinDx",
      "Manifestation Prin. Diag",
      "Manifestation Prin. Diag",
      "Manifestation codes describe the manifestation of an underlying disease, not the disease itself,"
      + " and therefore should not be used as a principal diagnosis.\n"),
  UNACCEPTABLE_PRINCIPAL_DIAG_CODE(DIAG_CODE_EDIT,
      "PrinDx",
      "Unacceptable Prin. Diag",
      "Unacceptable Prin. Diag.",
      "There are selected codes that describe a circumstance which influences an individual\u2019s "
          + "health status but not a current illness or injury, or codes that are not specific manifestations but "
          + "may be due to an underlying cause. These codes are considered unacceptable as a principal diagnosis.\n"),
  QUESTIONABLE_ADMISSION_DIAG_CODE(DIAG_CODE_EDIT,
      "Admission",
      "Questionable Admission",
      "Questionable Admission",
      "Some diagnoses are not usually sufficient justification for admission to an acute care hospital\n"),
  UNSPECIFIED_DIAG_CODE(DIAG_CODE_EDIT,
      "UnspecifiedDX",
      "Unspecified Code",
      "Unspecified Code",
      "Unspecified codes exist in the ICD-10-CM classification for circumstances when documentation in the "
          + "medical record does not provide the level of detail needed to support reporting a more specific code. "
          + "However, in the inpatient setting, there should generally be very limited and rare circumstances for "
          + "which the laterality (right, left, bilateral) of a condition is unable to be documented and reported\n"),
  INVALID_CODE(CODE_VALIDITY, "Invalid", "Invalid Code", "Invalid Code", ""),
  INACTIVE_CODE(CODE_VALIDITY, "Inactive", "Inactive Code", "Inactive Code", ""),

  MISSING_PRIN_DIAG(MISSING_INFO, "Missing", "Missing Principal Diagnosis", "Missing Prin. Diag.", ""),
  MORBIDITY_CODE(DIAG_CODE_EDIT,
      "Morbidity",
      "External Causes of Morbidity",
      "Ext. Causes of Morbidity",
      "These codes describe the circumstance causing an injury, not the nature of the injury, "
          + "and therefore should not be used as "
          + "a principal diagnosis.\n"),
  MISSING_REQUIRED_FIELD(MISSING_INFO, "Required", "Missing Required Field", "Missing Required Field", ""),
  /**
   * The category must be qualified here, because inside this enum the bare name INVALID_VALUE
   * refers to this constant and not to the CheckCategory one.
   */
  INVALID_VALUE(CheckCategory.INVALID_VALUE, "InvalidVal", "Invalid Value", "Invalid Value", ""),

  /**
   * ALL has a null category and null descriptions, so hasCodeEditList returns false for it and
   * getParameterField returns null.
   */
  ALL(null, "All", null, null, null),
  CUSTOM_PROC_CODE_RULE(CODE_VALIDITY, "Custom", "Custom Proc Rule", "Custom Proc Rule", "");

  private final CheckCategory checkCategory;
  private final String nameForSearch;
  private final String desc;
  private final String shortDesc;
  private final String longDesc;

  /**
   * Returns null for every type outside the five CODE_EDIT cases, and also for MUE when the rule
   * has no limit for the claim type. Each field takes its value from the matching rule accessor.
   */
  public UiField getParameterField(EditsClaimType claimType, CodeEditRule codeEditRule) {
    UiField field;
    switch (this) {
      case MUE:
        field = createMueUiField(claimType, codeEditRule);
        break;
      case MAX_AGE:
        field = new UiField("Max age", codeEditRule.maxAge());
        break;
      case MIN_AGE:
        field = new UiField("Min age", codeEditRule.minAge());
        break;
      case GENDER_EXCLUSION:
        field = new UiField("Allowed gender", codeEditRule.gender());
        break;
      case PTP:
        field = new UiField("Count", codeEditRule.ptpCount());
        break;
      // This branch covers the diagnosis, validity, missing-info, custom and ALL checks.
      default:
        field = null;
        break;
    }
    return field;
  }

  @SuppressWarnings("ConstantConditions")
  private UiField createMueUiField(EditsClaimType claimType, CodeEditRule codeEditRule) {
    // The MUE limit depends on the claim type, so a rule can carry a limit for some claim types
    // and none for others.
    var mueLimit = codeEditRule.getMueLimitForClaimType(claimType);
    if (mueLimit == null) {
      return null;
    }
    // The label is built from the text "Max unit" and the unit count, and the same count becomes
    // the field value.
    return new UiField(WordStringUtils.pluralize("Max unit", mueLimit.maxUnits()), mueLimit.maxUnits());
  }

  /**
   * Traced per constant, this is true for MUE, MAX_AGE, MIN_AGE, GENDER_EXCLUSION, PTP and the
   * DIAG_CODE_EDIT checks except MORBIDITY_CODE. It is false for the validity checks, which
   * include CUSTOM_PROC_CODE_RULE, for the missing-info checks, for INVALID_VALUE and for ALL.
   */
  public boolean hasCodeEditList() {
    return checkCategory != null && checkCategory != CODE_VALIDITY && this != MORBIDITY_CODE
        && checkCategory != MISSING_INFO && checkCategory != CheckCategory.INVALID_VALUE;
  }

  /**
   * Reads a stored string back into a constant. getEnumIgnoreCase returns null when no constant
   * matches, so an unknown stored value becomes null and no exception is thrown.
   */
  @ReadingConverter
  public static class FromBson implements Converter<String, CheckType> {

    @SuppressWarnings("ConstantConditions")
    @Override
    public CheckType convert(@NotNull String s) {
      return EnumUtils.getEnumIgnoreCase(CheckType.class, s);
    }
  }

  /**
   * Stores the constant's exact name, which FromBson reads back.
   */
  @WritingConverter
  public static class ToBson implements Converter<CheckType, String> {

    @Override
    public String convert(CheckType enm) {
      return enm.name();
    }
  }

}
