/*
 * Names the kinds of contact number with their EDI qualifier codes, display labels and sort ranks.
 */
package hdi.model.orgperson;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@AllArgsConstructor
public enum ContactType {
	EMAIL("EM", "Email", 1),
	PHONE("TE", "Telephone", 2),
	WORK_PHONE("WP", "Work Phone", 3),
	EXTENSION("EX", "Extension", 4),
	CELL_PHONE("CP", "Cell Phone", 30),
	HOME_PHONE("HP", "Home Phone", 35),
	ALTERNATE_PHONE("AP", "Alternate Phone", 40),
	FAX("FX", "Fax", 50),
	URL("UR", "URL", 60),
	BEEPER("BN", "Beeper", 70),
	/**
	 * Ranked 100, which places it after every other kind.
	 */
	UNKNOWN("XX", "Contact Number", 100),
	;

	private final String code;
	private final String desc;
	//Helps with display sort order
	private final int sortOrder;

	public String ediValue() {
		return code;
	}

	/**
	 * Uses a case-sensitive exact match; an unknown or null code gives null rather than UNKNOWN.
	 */
	public static ContactType fromEdi(String ediCode) {
		for (ContactType v : ContactType.values()) {
			if (v.code.equals(ediCode)) {
				return v;
			}
		}
		return null;
	}
}
