/*
 * Enumerates diagnosis code qualifiers used in HI segments: ICD-9 and ICD-10 principal and other
 * diagnoses, plus ICD-10 admitting, visit-reason and external-cause kinds. Every constant reports
 * itself as a medical code, and fromEdi maps a raw qualifier back to a constant.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
@Accessors(fluent=true)
@Slf4j
public enum DiagType implements EdiQualifier  {

  ICD_10_PRINCIPAL("ABK", "Principal Diagnosis"),
  ICD_9_PRINCIPAL("BK", "ICD-9-CM Principal Diagnosis"),
  ICD_10("ABF", "ICD-10-CM Diagnosis"),
  ICD_9("BF", "ICD-9-CM Diagnosis"),

  ICD_10_ADMITTING("ABJ", "Admitting Diagnosis"),
  ICD_10_REASON_FOR_VISIT("APR", "Reason for Visit Diagnosis"),
  ICD_10_EXTERNAL_CAUSE_OF_INJURY("ABN", "External Cause of Injury Diagnosis"),
  NONE("99999", "None");

  private final String ediValue;
  private final String desc;

  /**
   * Searches in declaration order, ignoring case; for example, "abk" gives ICD_10_PRINCIPAL. Null
   * or unknown input gives null.
   */
  public static DiagType fromEdi(String ediCode) {
    for (DiagType v : values()) {
      if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }

  @Override
  public boolean isMedicalCode() {
    return true;
  }

  @Override
  public String ediEltId() {
    return "HI";
  }

}
