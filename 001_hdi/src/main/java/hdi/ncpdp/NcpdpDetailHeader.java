/*
 * Holds a detail header's raw text and a batch-header flag, both read through fluent accessors.
 */
package hdi.ncpdp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Accessors(fluent = true)
public class NcpdpDetailHeader {
    @Getter
    private boolean isBatchHeader;
    
    @Getter @Setter
    @Accessors(fluent = true)
    private String str;
}
