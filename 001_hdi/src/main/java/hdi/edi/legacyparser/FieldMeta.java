/*
 * Immutable field description: standard, name, data type and scale.
 */
package hdi.edi.legacyparser;

import hdi.edi.openedi.InputStandardType;

public record FieldMeta(InputStandardType standard, String name, EdiDataType type, Integer scale) {
}
