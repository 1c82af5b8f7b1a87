package hdi.model;

import hdi.edi.parser.TransactionType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Where a service was provided. Professional and dental claims (and payments) carry a CMS
 * place-of-service code; institutional claims carry a facility type code (the first two digits of
 * the type of bill), which maps onto the place of service of the same kind of facility.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum PlaceOfServiceType {
	/**
	 * fromCode returns the first constant in declaration order whose list holds the code. A code
	 * placed in two lists therefore goes to the earlier constant, so keep each code in one list.
	 */
	PHARMACY("01", null, "Pharmacy"),
	TELEHEALTH_OTHER_THAN_HOME("02", null, "Telehealth Provided Other than in Patient's Home"),
	SCHOOL("03", null, "School"),
	HOMELESS_SHELTER("04", null, "Homeless Shelter"),
	INDIAN_HEALTH_SERVICE_FREE_STANDING("05", null, "Indian Health Service Free-standing Facility"),
	INDIAN_HEALTH_SERVICE_PROVIDER_BASED("06", null, "Indian Health Service Provider-based Facility"),
	TRIBAL_638_FREE_STANDING("07", null, "Tribal 638 Free-standing Facility"),
	TRIBAL_638_PROVIDER_BASED("08", null, "Tribal 638 Provider-based Facility"),
	PRISON_CORRECTIONAL_FACILITY("09", null, "Prison/Correctional Facility"),
	TELEHEALTH_IN_HOME("10", null, "Telehealth Provided in Patient's Home"),
	OFFICE("11", null, "Office"),
	/**
	 * List entries are compared whole after splitting on ',', so adding spaces inside a list would
	 * stop those codes from matching.
	 */
	HOME("12", "32,33,34", "Home"),
	ASSISTED_LIVING_FACILITY("13", null, "Assisted Living Facility"),
	GROUP_HOME("14", null, "Group Home"),
	MOBILE_UNIT("15", null, "Mobile Unit"),
	TEMPORARY_LODGING("16", null, "Temporary Lodging"),
	WALK_IN_RETAIL_HEALTH_CLINIC("17", null, "Walk-in Retail Health Clinic"),
	PLACE_OF_EMPLOYMENT("18", null, "Place of Employment-Worksite"),
	OFF_CAMPUS_OUTPATIENT_HOSPITAL("19", null, "Off Campus-Outpatient Hospital"),
	URGENT_CARE_FACILITY("20", null, "Urgent Care Facility"),
	INPATIENT_HOSPITAL("21", "11,12,18,41", "Inpatient Hospital"),
	ON_CAMPUS_OUTPATIENT_HOSPITAL("22", "13,14,43,85", "On Campus-Outpatient Hospital"),
	EMERGENCY_ROOM_HOSPITAL("23", "78", "Emergency Room - Hospital"),
	AMBULATORY_SURGICAL_CENTER("24", "83", "Ambulatory Surgical Center"),
	BIRTHING_CENTER("25", "84", "Birthing Center"),
	MILITARY_TREATMENT_FACILITY("26", null, "Military Treatment Facility"),
	OUTREACH_SITE("27", null, "Outreach Site/Street"),
	SKILLED_NURSING_FACILITY("31", "21,22,23,28", "Skilled Nursing Facility"),
	NURSING_FACILITY("32", null, "Nursing Facility"),
	CUSTODIAL_CARE_FACILITY("33", null, "Custodial Care Facility"),
	HOSPICE("34", "81,82", "Hospice"),
	AMBULANCE_LAND("41", null, "Ambulance - Land"),
	AMBULANCE_AIR_OR_WATER("42", null, "Ambulance - Air or Water"),
	INDEPENDENT_CLINIC("49", "79", "Independent Clinic"),
	FEDERALLY_QUALIFIED_HEALTH_CENTER("50", "73,77", "Federally Qualified Health Center"),
	INPATIENT_PSYCHIATRIC_FACILITY("51", null, "Inpatient Psychiatric Facility"),
	PSYCHIATRIC_FACILITY_PARTIAL_HOSPITALIZATION("52", null, "Psychiatric Facility-Partial Hospitalization"),
	COMMUNITY_MENTAL_HEALTH_CENTER("53", "76", "Community Mental Health Center"),
	INTERMEDIATE_CARE_FACILITY("54", "65,66", "Intermediate Care Facility/Individuals with Intellectual Disabilities"),
	RESIDENTIAL_SUBSTANCE_ABUSE_TREATMENT_FACILITY("55", null, "Residential Substance Abuse Treatment Facility"),
	PSYCHIATRIC_RESIDENTIAL_TREATMENT_CENTER("56", null, "Psychiatric Residential Treatment Center"),
	NON_RESIDENTIAL_SUBSTANCE_ABUSE_TREATMENT_FACILITY("57", null, "Non-residential Substance Abuse Treatment Facility"),
	NON_RESIDENTIAL_OPIOID_TREATMENT_FACILITY("58", null, "Non-residential Opioid Treatment Facility"),
	MASS_IMMUNIZATION_CENTER("60", null, "Mass Immunization Center"),
	COMPREHENSIVE_INPATIENT_REHABILITATION_FACILITY("61", null, "Comprehensive Inpatient Rehabilitation Facility"),
	COMPREHENSIVE_OUTPATIENT_REHABILITATION_FACILITY("62", "74,75", "Comprehensive Outpatient Rehabilitation Facility"),
	END_STAGE_RENAL_DISEASE_TREATMENT_FACILITY("65", "72", "End-Stage Renal Disease Treatment Facility"),
	PACE_CENTER("66", null, "Programs of All-Inclusive Care for the Elderly (PACE) Center"),
	PUBLIC_HEALTH_CLINIC("71", null, "Public Health Clinic"),
	RURAL_HEALTH_CLINIC("72", "71", "Rural Health Clinic"),
	INDEPENDENT_LABORATORY("81", null, "Independent Laboratory"),
	/**
	 * OTHER takes only the codes it lists. An unknown code still gives null, not OTHER.
	 */
	OTHER("99", "86,89", "Other Place of Service");

	/**
	 * CMS place-of-service codes, comma separated.
	 */
	private final String profCodes;
	/**
	 * Institutional facility type codes, comma separated; null when no facility type maps here.
	 */
	private final String instCodes;
	private final String description;

	/**
	 * Strips the code and restores a dropped leading zero, so " 2" becomes "02"; null stays null.
	 */
	public static String cleanupCode(String code) {
		// strip(null) is null, so null passes through. "" stays "" and fromCode turns it into
		// null.
		code = StringUtils.strip(code);
		// Only one-character codes are padded: "2 " becomes "02", while "123" is unchanged.
		if (code != null && code.length() == 1)
			code = "0" + code;
		return code;
	}

	/**
	 * Institutional transactions are matched on the facility type codes, all others on the
	 * place-of-service codes. Returns null for a blank or unknown code.
	 */
	public static PlaceOfServiceType fromCode(TransactionType transactionType, String code) {
		code = cleanupCode(code);
		if (StringUtils.isEmpty(code))
			return null;
		for (PlaceOfServiceType v : values()) {
			// For INST, constants with null instCodes are skipped. fromCode(INST, "11") gives
			// INPATIENT_HOSPITAL; any other transaction type gives OFFICE for "11".
			String codes = transactionType == TransactionType.INST ? v.instCodes : v.profCodes;
			// Matching is on whole codes: "1" is padded to "01" and matches PHARMACY, not OFFICE's
			// "11".
			if (codes != null && StringUtils.equalsAny(code, StringUtils.split(codes, ',')))
				return v;
		}
		return null;
	}
}
