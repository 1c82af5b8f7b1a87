/*
 * MueLimit is a value pairing a claim type with a maximum unit count and a rationale. Lombok
 * equality covers all three fields, and Jackson reads the fields directly and omits null ones.
 */
package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@NoArgsConstructor
public class MueLimit {
	private EditsClaimType claimType;
	/**
	 * Primitive, so NON_NULL never omits it and an unset limit serialises as 0.
	 */
	private int maxUnits;
	private String rationale;

	public MueLimit(EditsClaimType claimType, int maxUnits, String rationale) {
		this.claimType = claimType;
		this.maxUnits  = maxUnits;
		this.rationale = rationale;
	}
}
