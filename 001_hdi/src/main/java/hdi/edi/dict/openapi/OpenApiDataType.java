package hdi.edi.dict.openapi;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum OpenApiDataType {
    STRING ("string", null),
    BIG_DEC ("number", "float"),
    INT ("integer", null),
    DATE ("string", "date"),
    DATE_TIME ("string", "date-time"),
    /**
     * Maps to date-time because OpenAPI defines no time-only format.
     */
    TIME ("string", "date-time"), // No "time"format in OpenAPI. Add time to the date and use datetime?
    ARRAY("array", null),
    OBJECT("object", null);

    private final String str;
    private final String format;
}
