/*
 * Severity levels carry numeric weights, which QualityScore uses to pick the maximum and to
 * compute its score. desc lowercases with Locale.ROOT and capitalises, so CRITICAL gives
 * "Critical".
 */
package hdi.codeedit;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public enum Severity {
	CRITICAL(10),
	HIGH(9),
	MEDIUM(5),
	LOW(3),
	INFO(1),
	ALL(-1);

	private final int weight;

	public String desc() { return StringUtils.capitalize(name().toLowerCase(Locale.ROOT)); }

}
