/*
 * Release enum whose version and description are read through the Lombok-generated fluent
 * accessors version() and desc().
 */
package hdi.edi.dict;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum Release {
    REL_2_11("2.11", "Inst. Claims"),
    NONE("000", "None");

    private final String version;
    private final String desc;
}
