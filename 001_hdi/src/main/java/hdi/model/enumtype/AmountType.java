/*
 * Enumerates X12 amount qualifier codes found in AMT02, each paired with a description. fromEdi
 * turns a raw code into a constant, and desc() supplies a readable label even where none was
 * given. toCodeEntity packages a constant as a CodeEntity under the X12 amount qualifier code
 * type.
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
@Accessors(fluent = true)
public enum AmountType implements EdiQualifier {

  PATIENT_PAID("F5", "Patient Amount Paid"),
  PATIENT_RESP("F3", "Patient Responsibility - Estimated"),
  OWED("EAF", "Amount Owed"),
  NON_COVERED("A8", "Non covered Charges - Actual"),
  PAYER_PAID("D", "Payor Amount Paid"),
  COVERAGE_AMOUNT("AU", "Coverage Amount"),
  DISCOUNT_AMOUNT("D8", "Discount Amount"),
  ALLOWED_ACTUAL("B6", "Allowed - Actual"),
  DEDUCTION("KH", "Deduction Amount"),
  SERVICE_TAX("GT", "Goods and Services Tax"),
  TAX("T", "Tax"),
  POSTAGE("F4", "Postage Claimed"),
  MISC_TAX("N8", "Miscellaneous Taxes"),
  PAID("YW", "Paid"),
  PAID_FOR_THIS_FACILITY("YX", "Paid for This Facility"),
  RETURNED("YY", "Returned"),
  INTEREST("I", "Interest"),
  IN_PROCESS("YU", null),
  NONE("99999", "None");

  private final String ediValue;
  private final String desc;

  /**
   * Scans the constants in declaration order and returns the first whose code matches ignoring
   * case; for example, "f5" yields PATIENT_PAID. A null or unknown code yields null rather than
   * NONE.
   */
  public static AmountType fromEdi(String ediCode) {
    for (AmountType v : values()) {
      if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
        return v;
      }
    }
    return null;
  }

  @Override
  public String desc() {
    // IN_PROCESS is the only constant with a null description, so it alone falls back to a label
    // derived from its enum name.
    if (desc != null) return desc;
    return WordStringUtils.enumNameToDesc(this);
  }

  @Override
  public String ediEltId() {
    return "AMT02";
  }
  
  /**
   * Built once and shared by every CodeEntity this enum produces.
   */
  private static final EdiQualifier SUBTYPE_FOR_CODE_ENT = new X12CodeTypeEnt(PrimaryCodeType.X12_AMOUNT_QUALIFIER_CODE.name(), "X12 Amount Qualifier Code");
  @Override
  public CodeEntity toCodeEntity() {
    CodeEntity codeEnt = new CodeEntity(PrimaryCodeType.X12_AMOUNT_QUALIFIER_CODE, SUBTYPE_FOR_CODE_ENT, this.ediValue);
    // Calls desc() rather than reading the field, so the name-derived fallback also reaches the
    // entity.
    codeEnt.desc(desc());
    codeEnt.enumName(this.name());
    return codeEnt;
  }
}
