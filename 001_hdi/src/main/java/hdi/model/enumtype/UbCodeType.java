/*
 * Maps UB-04 billing code kinds to the EDI qualifiers used in HI elements, to primary code types
 * and to fragments of source file names. Lookup runs from an EDI qualifier through fromEdi or from
 * a file through fromFile. Both scan values() in declaration order and take the first match.
 * normalize then trims codes for the kinds that need it.
 */
package hdi.model.enumtype;

import hdi.GeneralException;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.qualifier.EdiQualifier;

import java.io.File;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
public enum UbCodeType implements EdiQualifier {

	/**
	 * Must stay before OCCURRENCE. A file named "occurrence_span.txt" contains both "_span" and
	 * "occurrence", and fromFileName returns this constant only because it is checked first.
	 */
	OCCURRENCE_SPAN("BI", "Occurrence Span", Constants.UB_LONG_DESC,
		"_span",
		PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE),
	OCCURRENCE("BH", "Occurrence", Constants.UB_LONG_DESC,
		"occurrence",
		PrimaryCodeType.UB04_OCCURRENCE_CODE),
	CONDITION("BG", "Condition Code", Constants.UB_LONG_DESC,
		"condition",
		PrimaryCodeType.UB04_CONDITION_CODE),
	VALUE("BE", "Value Code", Constants.UB_LONG_DESC,
		"value",
		PrimaryCodeType.UB04_VALUE_CODE),
	DRG("DR", "Diagnosis-related group", "Diagnosis-related group",
		null,
		PrimaryCodeType.DRG),
	REVENUE_CODE("RC,NU", "Revenue Code", Constants.UB_LONG_DESC,
		"revenue",
		PrimaryCodeType.UB04_REVENUE_CODE),
	TYPE_OF_BILL("TOB", "Type of Bill", Constants.UB_LONG_DESC,
		"of_bill",
		PrimaryCodeType.UB04_TYPE_OF_BILL),
	FREQUENCY_CODE("FQ", "Frequency Code", Constants.UB_LONG_DESC,
		"frequency",
		PrimaryCodeType.FREQUENCY_CODE),
	FACILITY_TYPE("FT", "Facility Type", Constants.UB_LONG_DESC,
		"facility_codes",
		PrimaryCodeType.FACILITY_TYPE),
	PLACE_OF_SERVICE("POS", "Place of Service", "Place of Service",
		null,
		PrimaryCodeType.FACILITY_TYPE),
	NONE("99999", "None", null,
		null,
		PrimaryCodeType.NONE),
	;

	@Override
	public boolean isMedicalCode() {
		return true;
	}

	/**
	 * The shared long description lives in a nested class because the enum's constant arguments
	 * can't read the enum's own static fields, which are not yet initialized at that point.
	 */
	static final class Constants {
		static final String UB_LONG_DESC = "National Uniform Billing Committee (NUBC) Codes";
	}

	private final String ediValue;
	private final String desc;
	private final String longDesc;
	private final String fileNameFragment; //Part of source file name
	private final PrimaryCodeType primaryCodeType;

	@Override
	public String ediEltId() {
		return "HI";
	}

	/**
	 * Matching ignores case and returns null when no qualifier matches; for example "nu" gives
	 * REVENUE_CODE and "ZZ" gives null.
	 */
	public static UbCodeType fromEdi(String ediCode) {
		for (UbCodeType v : UbCodeType.values()) {
			//An edi value may hold several comma-separated codes
			//So be sure to look at each one
			String[] ediValues = StringUtils.split(v.ediValue, ",");
			for (String ediValue : ediValues) {
				if (StringUtils.equalsIgnoreCase(ediCode, ediValue)) {
					return v;
				}
			}
		}
		return null;
	}

	public static UbCodeType fromFile(@NotNull File file) {
		return fromFileName(file.getName());
	}

	/**
	 * Constants with a null fragment (DRG, PLACE_OF_SERVICE, NONE) are never chosen here.
	 */
	private static UbCodeType fromFileName(String fileName) {
		fileName = fileName.toLowerCase(Locale.ROOT);
		for (UbCodeType v : UbCodeType.values()) {
			if (v.fileNameFragment != null && fileName.contains(v.fileNameFragment)) {
				return v;
			}
		}
		//Of course, better if an exception occurs than return an incorrect value
		throw new GeneralException("Can't determine UB type from file %s", fileName);
	}

	public String normalize(String code) {
		if (this == FACILITY_TYPE) {
			int maxLength = 2;
			return normalizeUbCode(code, maxLength);
		} else {
			return code;
		}
	}

	/**
	 * Trims only codes that are longer than maxLength and start with zero, keeping the rightmost
	 * characters. With maxLength 2, "011" becomes "11", while "123" and "0" come back unchanged.
	 * code must be non-null.
	 */
	public static String normalizeUbCode(String code, int maxLength) {
		if (code.length() > maxLength && code.startsWith("0")) {
			//Yes, sometimes an incoming code will have extra leading zeros
			code = StringUtils.right(code, maxLength);
		}
		return code;
	}
}
