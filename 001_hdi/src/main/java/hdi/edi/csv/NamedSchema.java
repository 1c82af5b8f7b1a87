/*
 * Named schema choices, each carrying the text name it is known by, read through the fluent
 * schemaName accessor.
 */
package hdi.edi.csv;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
@Accessors(fluent = true)
public enum NamedSchema {
    HEADER_ONLY("header-only"), LINES_ONLY("lines-only"), LINES_REPEAT_HEADER_FIRST_ROW(
            "lines-with-header-repeat-first-row"), LINES_REPEAT_HEADER_ALL_ROWS(
                    "lines-with-header-repeat-each-row"), KEY_FIELDS("key-fields"), DEFAULT("default");

    private final String schemaName;
}
