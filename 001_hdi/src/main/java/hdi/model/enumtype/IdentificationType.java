/*
 * Maps X12 identification qualifier codes to constants, each carrying the code plus a long and a
 * short description read through Lombok's fluent getters ediValue(), desc() and shortDesc().
 * fromEdi turns an incoming code back into a constant by scanning values() in declaration order
 * and comparing case-insensitively. The first constant with a matching code wins, and anything
 * unmatched yields null rather than UNKNOWN.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Identification types and their X12 id qualifier codes.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum IdentificationType implements EdiQualifier {
    MEMBER_ID("MI", "Member Identification Number", "Member ID"),
    /**
     * "II" is also the code of STANDARD_UNIQUE_HEALTH_IDENTIFIER further down. Because this
     * constant is declared first, fromEdi("II") returns this one, and the later constant can only
     * be reached by name.
     */
    STANDARD_HEALTH_ID("II", "Standard Unique Health Identifier", "Standard Unique Health ID"),
    MEDICAID_ID("MR", "Medicaid Identification Number", "Medicaid ID"),
    HEALTH_INS_CLAIM_NUMBER("HN", "Health Insurance Claim (HIC) Number", "HIC Number"),
    NPI("XX", "National Provider Identifier (NPI)", "NPI"),
    SERVICE_PROVIDER("SV", "Service Provider Number", "Service Provider ID"),
    PAYOR_ID("PI", "Payor Identification", "Payor ID"),
    PROVIDER_COMMERCIAL_NUMBER("PC", "Provider Commercial Number", "Commercial Number"),
    CMS_PLAN_ID("XV", "Centers for Medicare and Medicaid Services PlanID", "Plan ID"),
    ETIN("46", "Electronic Transmitter Identification Number (ETIN)", "ETIN"),
    EMPLOYER_ID("24", "Employer's Identification Number", "Employer ID"),
    SSN("34", "Social Security Identifier (SSN)", "SSN"),
    STANDARD_UNIQUE_HEALTH_IDENTIFIER("II", "Standard Unique Health Identifier", "Health ID"),
    EIN("FI", "Federal Taxpayer's Identification Number", "EIN"),
    ORIGINATING_ID("93", "Code assigned by the organization originating the transaction set", "Originating ID"),
    DESTINATION_ID("94", "Code assigned by the organization that is the ultimate destination of the transaction set", "Destination ID"),
    MUTUALLY_DEFINED("ZZ", "Mutually Defined", "Mutually Defined"),
    INSURED_CHANGED_ID("C", "Insured's Changed ID", "Insured's Changed ID"),
    ASSIGNED_BY_SELLER("91", "Assigned by Seller", "Assigned by Seller"),
    ASSIGNED_BY_BUYER("92", "Assigned by Buyer", "Assigned by Buyer"),
    DUNS("1", "Dun & Bradstreet number", "D-U-N-S Number"),
    /**
     * With a null code this constant is skipped by fromEdi, so it can only be chosen by name.
     */
    UNKNOWN(null, "Unknown Identification Type", "Unknown");

    // Used to lookup by ediValue
    private final String ediValue;
    // Used when it makes sense to describe the type by name rather than by ediValue
    private final String desc;
    // Used when an enum is used by name and a short description is necessary
    private final String shortDesc;

    static public IdentificationType fromEdi(String ediCode) {
        for (IdentificationType v : IdentificationType.values()) {
            // The null check matters: StringUtils.equalsIgnoreCase(null, null) is true, so without
            // it fromEdi(null) would return UNKNOWN instead of null. Case is ignored, so "xx"
            // matches NPI.
            if (v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
                return v;
            }
        }
        // Callers must handle null for unknown, empty or null codes.
        return null;
    }
}
