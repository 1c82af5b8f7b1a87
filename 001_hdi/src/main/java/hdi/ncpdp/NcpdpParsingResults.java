/*
 * Collects what one parse produced: an optional control header, a trailer field, and the
 * transactions in the order they were closed.
 */
package hdi.ncpdp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

// TODO: add control header with TA1.
@Slf4j
@Accessors(fluent = true)
public class NcpdpParsingResults {
    
    @Getter
    private NcpdpHeader header;
    @Getter
    private NcpdpTrailer trailer;
    @Getter
    private final List<NcpdpTransaction> transactions = new ArrayList<>();
   
    /**
     * Once a header is set, later ones are logged and ignored rather than replacing it.
     */
    public void header(NcpdpHeader header) {
        if (this.header != null) {
            log.warn("Attempt to override control header. There could only be one header. "
                    + "Header:\n{}", header);
        } else {
            this.header = header;
        }
    }
    
    public void addTran(NcpdpTransaction tran) {
        transactions.add(tran);
    }
    
    /**
     * Writes the header's toString and then each transaction's friendly form, each followed by a
     * newline; a missing header is skipped.
     */
    public String toFriendlyString() {
        StringBuilder buf = new StringBuilder();
        if (header != null) {
            buf.append(header).append("\n");            
        }
        for (NcpdpTransaction tran: transactions) {
            buf.append(tran.toFriendlyString()).append("\n");
        }
        return buf.toString();
    }
}
