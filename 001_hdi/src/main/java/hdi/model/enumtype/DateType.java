/*
 * Enumerates X12 date and time qualifier codes carried in DTP03, each with an optional
 * description. fromEdi resolves a raw code to a constant, and desc() falls back to a label derived
 * from the enum name when no description is set. toCodeEntity wraps a constant as a CodeEntity
 * under the X12 date time qualifier code type, with that label and the constant's name.
 */
package hdi.model.enumtype;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.X12CodeTypeEnt;
import hdi.util.WordStringUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent=true)
public enum DateType implements EdiQualifier {

  SERVICE("472", "Service Date"),
  STATEMENT("434", "Statement Dates"),
  ADMISSION("435", "Admission Date/Time"),
  DISCHARGE("096", "Discharge Time"),
  RECEIVED("050", "Received Date"),
  PROCESS("009", "Process Date"),
  ACUTE_MANIFESTATION("453", "Acute Manifestation Date"),
  INITIAL_TREATMENT("454", "Initial Treatment Date"),
  LAST_X_RAY("455", "Last X-Ray Date"),
  SERVICE_PERIOD_START("150", "Service Period Start Date"),
  SERVICE_PERIOD_END("151", "Service Period End Date"),
  STATEMENT_PERIOD_START("232", "Statement Period Start Date"),
  STATEMENT_PERIOD_END("233", "Statement Period End Date"),
  ONSET_OF_CURRENT_ILLNESS("431", "Onset of Current Symptoms Date"),

  LAST_SEEN("304", "Last Seen Date"),
  ACCIDENT("439", "Accident Date"),
  LAST_MENSTRUAL_PERIOD("484", "Last Menstrual Period Date"),
  PRESCRIPTION("471", "Prescription Date"),
  DISABILITY_FROM_TO("314", "Disability Period Start-End Dates"),
  DISABILITY_FROM("360", "Disability Period Start Date"),
  DISABILITY_TO("361", "Disability Period End Date"),
  ASSUMED_CARE("090", "Assumed Care Date"),
  RELINQUISHED_CARE("091", "Relinquished Care Date"),
  EXPIRATION("036", "Expiration Date"),
  PRODUCTION("405", "Production Date"),
  HEMOGLOBIN_TEST("738", "Most Recent Hemoglobin or Hematocrit Test Date"),
  CREATINE_TEST("739", "Most Recent Serum Creatine Test Date"),
  BEGIN_THERAPY("463", "Begin Therapy Date"),
  CLAIM_PAID("573", "Claim Paid Date"),
  COB_FROM("344", "Coordination of Benefits Start Date"),
  COB_TO("345", "Coordination of Benefits End Date"),

  /**
   * From here on, the constants have no description, so desc() derives one from the name. Several
   * of them reuse codes already declared above, such as 090 and 360.
   */
  EFFECTIVE("007", null),
  REPORT_START("090", null),
  REPORT_END("091", null),
  MAINTENANCE("303", null),
  ENROLLMENT("382", null),
  PAYMENT_COMMENCEMENT("388", null),
  DISABILITY_START("360", null),
  DISABILITY_END("361", null),
  LAST_DAY_WORKED("297", null),
  RETURN_TO_WORK("296", null),
  FIRST_VISIT_OR_CONSULTATION("444", null),
  APPLIANCE_PLACEMENT("452", null),
  REPLACEMENT("446", null),
  PRIOR_PLACEMENT("441", null),
  ESTIMATED("139", null),
  START("196", null),
  COMPLETION("198", null),
  NONE("99999", "None");

  private final String ediValue;
  private final String desc;

  /**
   * Returns the first constant in declaration order whose code matches ignoring case, so when
   * codes repeat the earlier constant wins. For example, "090" yields ASSUMED_CARE and never
   * REPORT_START, and "361" yields DISABILITY_TO and never DISABILITY_END. Null or unknown input
   * returns null.
   */
  public static DateType fromEdi(String ediCode) {
    for (DateType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }

  @Override
  public String desc() {
    if (desc != null) return desc;
    return WordStringUtils.enumNameToDesc(this);
  }

  private static final EdiQualifier SUBTYPE_FOR_CODE_ENT = new X12CodeTypeEnt(PrimaryCodeType.X12_DATE_TIME_QUALIFIER_CODE.name(), "X12 Date Time Qualifier Code");
  @Override
  public CodeEntity toCodeEntity() {
    // The entity records the raw code, so constants that share a code produce entities that differ
    // only in desc and enumName.
    CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.X12_DATE_TIME_QUALIFIER_CODE, SUBTYPE_FOR_CODE_ENT, this.ediValue);
    codeEnt.desc(desc());
    codeEnt.enumName(this.name());
    return codeEnt;
  }

  @Override
  public String ediEltId() {
    return "DTP03";
  }

}
