/*
 * Holds an EDI SE trailer segment's two values, the included segment count and the transaction set
 * control number, mapped by @Prop to SE01 and SE02, with fluent Lombok accessors.
 */
package hdi.model.control;

import hdi.edi.dict.annotations.Prop;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
@NoArgsConstructor
public class Se {
	// the number of included segments
	@Prop(edi="SE01") private int numberOfSegments;
	// transaction set control number
	@Prop(edi="SE02", minWidth=4, maxWidth=9) private String controlNumber;
	
	/**
	 * Stores both values as given, with no width check against SE02's 4-to-9 limits.
	 */
	public Se(int numberOfSegments, String controlNumber) {
		this.numberOfSegments=numberOfSegments;
		this.controlNumber=controlNumber;
	}
}
