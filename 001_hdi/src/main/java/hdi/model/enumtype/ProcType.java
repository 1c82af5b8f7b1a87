/*
 * Lists procedure code qualifiers, each with its code, a short desc and a longer longDesc, and
 * resolves incoming codes with fromEdi. fromEdi is a case-insensitive linear scan in declaration
 * order that returns the first match or null. Every constant reports isMedicalCode() as true and
 * ediEltId() as "HI", since neither method is overridden per constant.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Procedure type.
 *
 */
@Slf4j
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum ProcType implements EdiQualifier {
    HCPCS("HC", "HCPCS Procedure", "Health Care Financing Administration Common Procedural Coding System"),
    HCPCS_PRINCIPAL("BP", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"),
    /**
     * Shares "HC" with HCPCS above, so fromEdi("HC") returns HCPCS and CPT can only be reached by
     * name.
     */
    CPT("HC", "CPT Procedure", "AMA's CPT codes"),
    /**
     * The long description contains embedded newline characters, so it spans several lines
     * wherever it is printed.
     */
    ICD_10_PCS_PRINCIPAL("BBR", "ICD-10-PCS Principal Procedure", "International Classification of Diseases Clinical\n" +
                                                                  "Modification (ICD-10-PCS) Principal Procedure\n" +
                                                                  "Codes"),
    ICD_10_PCS("BBQ", "ICD-10-PCS Procedure", "International Classification of Diseases Clinical\n" +
                                              "Modification (ICD-10-PCS) Other Procedure Codes"),
    ER("ER", "Jurisdiction Specific Procedure", "Jurisdiction Specific Procedure and Supply Codes"),
    HIEC("IV", "Home Infusion Product/Service", "Home Infusion EDI Coalition (HIEC) Product/Service Code"),
    /**
     * ABC_PRINCIPAL and ABC share both descriptions and differ only in code, "CAH" versus "WK".
     */
    ABC_PRINCIPAL("CAH", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
    ABC("WK", "Advanced Billing Concepts Procedure", "Advanced Billing Concepts (ABC) Codes"),
    ICD_9_PCS_PRINCIPAL("BR", "ICD-9-PCS Principal Procedure", "ICD-9-PCS Principal Procedure"),
    ICD_9_PCS("BQ", "ICD-9-PCS Procedure", "ICD-9-PCS Other Procedure"),
    HIPPS("HP", "Skilled Nursing Facility Rate Code", "Health Insurance Prospective Payment System\n" +
                                                      "(HIPPS) Skilled Nursing Facility Rate Code"),
    ADA("AD", "American Dental Association Procedure", "American Dental Association Codes"),
    HCPCS_ADD("BO", "HCPCS Principal Procedure", "Health Care Financing Administration Common Procedural Coding System Principal Procedure"), // Possible duplicate of 'Principal' entry above
    /**
     * longDesc is null here, so callers reading longDesc() must allow for null.
     */
    NONE("99999", "None", null);

    private final String ediValue;
    private final String desc;
    private final String longDesc;

    public static ProcType fromEdi(String ediCode) {
        for (ProcType v : ProcType.values()) {
            // Case is ignored, so "bbr" resolves to ICD_10_PCS_PRINCIPAL. No constant has a null
            // code, so fromEdi(null) returns null.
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
    public String ediEltId() { return "HI"; }

}
