/*
 * Lists the units a quantity can be measured in, keyed by EDI code, and turns a unit and a
 * quantity into a display label.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;
import hdi.util.WordStringUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(fluent = true)
@Getter
@AllArgsConstructor
public enum UnitType implements EdiQualifier {
	DAYS("DA", "Days"),
	MONTH("MO", "Months"),
	UNIT("UN", "Units"),
	MINUTES("MJ", "Minutes"),
	POUND("LB", "Pound"),
	MILES("DH", "Miles"),
	INTERNATIONAL_UNIT("F2", "International Unit"),
	GRAM("GR", "Gram"),
	MILLIGRAM("ME", "Milligram"),
	MILLILITER("ML", "Milliliter"),
	NONE("99999", "None"),
	;

	private final String ediValue;
	private final String desc;

	@Override
	public String ediEltId() {
		return "DTP03";
	}

	/**
	 * Takes an exact code match ignoring case; an unknown or null code gives null.
	 */
	public static UnitType fromEdi(String ediCode) {
		for (UnitType v : UnitType.values()) {
			if (StringUtils.equalsIgnoreCase(ediCode, v.ediValue)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * A null unit falls back to the "Units" label before singularize adjusts the label for the
	 * quantity.
	 */
	public static String unitLabel(UnitType unitType, Number quantity) {
		//Missing unit type? Default to UNIT
		String labelS = UNIT.desc();
		if (unitType != null) {
			labelS = unitType.desc();
		}
		return WordStringUtils.singularize(labelS, quantity);
	}
}
