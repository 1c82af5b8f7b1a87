/*
 * Holds one parsed element: its dictionary entry, raw text, converted value, a conversion-failure
 * flag, and its line and segment positions, read and set through fluent accessors.
 */
package hdi.edi.legacyparser;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@Accessors(fluent = true)
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class EltValHolder {

    final ElementDictionary eltMeta;
    final String rawValue;
    final Object value;
    boolean isFailedConversion;
    /**
     * -1 means the position was never set.
     */
    int lineNumber = -1;
    int segmentNumber = -1;
}
