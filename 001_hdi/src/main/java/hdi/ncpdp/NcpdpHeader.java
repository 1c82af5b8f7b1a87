/*
 * Holds the raw text of a control header record behind a fluent getter and setter.
 */
package hdi.ncpdp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(fluent = true)
public class NcpdpHeader {
    
    @Getter
    @Setter
    @Accessors(fluent = true)
    private String str;
    
}
