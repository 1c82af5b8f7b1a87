/*
 * Confidence levels an Issue can carry; Issue defaults to HIGH.
 */
package hdi.codeedit;

public enum ViolationConfidence {
	HIGH,
	MEDIUM,
	LOW;
}
