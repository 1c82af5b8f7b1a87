/*
 * PrimaryCodeType gives the top-level kind of a code, from procedures and diagnoses to UB-04 and
 * X12 qualifier codes, with NONE as a catch-all. oneOf tests membership and isEnum flags a subset.
 */
package hdi.codeent;

public enum PrimaryCodeType {
	PROCEDURE,
	MODIFIER,
	DIAGNOSIS,
	DRG,
	UB04_REVENUE_CODE,
	UB04_TYPE_OF_BILL,
	UB04_OCCURRENCE_CODE,
	UB04_OCCURRENCE_SPAN_CODE,
	UB04_VALUE_CODE,
	UB04_CONDITION_CODE,
	UB_CODE,

	FREQUENCY_CODE,
	FACILITY_TYPE, // hl7 _POS
	PROVIDER_TAXONOMY,
	RBCS_TAXONOMY,

	DRUG, // HCPCS drugs, NDC

	CARC_RARC,
	X12_ENTITY_IDENTIFIER_CODE,
	X12_DATE_TIME_QUALIFIER_CODE,
	X12_REFERENCE_IDENTIFICATION_QUALIFIER_CODE,
	X12_AMOUNT_QUALIFIER_CODE,
	X12_QUANTITY_QUALIFIER_CODE,
	
	NONE
	;

	/**
	 * Compares by identity in a linear scan; with no arguments it returns false.
	 */
	public boolean oneOf(PrimaryCodeType... types) {
		for (PrimaryCodeType type : types) {
			if (type == this) return true;
		}
		return false;
	}

	/**
	 * Only these three X12 types count; the amount and quantity qualifier types return false.
	 */
	public boolean isEnum() {
		return oneOf(X12_ENTITY_IDENTIFIER_CODE, X12_DATE_TIME_QUALIFIER_CODE, X12_REFERENCE_IDENTIFICATION_QUALIFIER_CODE);
	}

}
