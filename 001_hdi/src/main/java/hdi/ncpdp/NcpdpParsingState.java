/*
 * Holds the mutable state that the parser's handlers share during one parse: the reader, the
 * schema for new segments, the open segment and transaction, a separator queued for reparse, and
 * start- and end-of-file flags. Closing works bottom-up: completeTran first closes any open
 * segment into the transaction, then moves the transaction into the results. Both completion
 * methods do nothing when there is nothing open.
 */
package hdi.ncpdp;

import hdi.edi.openedi.TransactionSchema;

import java.io.Reader;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Accessors(fluent = true)
public class NcpdpParsingState {
    @Accessors(fluent = true)
    @Getter
    @Setter
    private TransactionSchema transactionSchema = new TransactionSchema();
    
    @Getter
    private final NcpdpParsingResults results = new NcpdpParsingResults();
    @Getter
    @Setter
    @Accessors(fluent = true)
    private Reader reader;
    @Getter
    @Setter
    @Accessors(fluent = true)
    private NcpdpSeparator separatorToReparse;
    @Getter
    @Setter
    @Accessors(fluent = true)
    private boolean isEndOfFileReached;
    @Getter
    @Setter
    @Accessors(fluent = true)
    private NcpdpSegment curSeg;
    @Getter
    @Setter
    @Accessors(fluent = true)
    private NcpdpTransaction curTran;
    @Getter
    @Setter
    @Accessors(fluent = true)
    private boolean isStartOfFile = true;

    /**
     * True until the first segment or transaction is opened or collected; the parser validates
     * separators only while this holds.
     */
    public boolean isParsingStart() {
        return curTran == null &&
                results.transactions().isEmpty() &&
                curSeg == null;
    }

    void setHeader(NcpdpHeader header) {
        results.header(header);
    }

    void completeSeg() {
        if (curSeg == null) {
            return;
        }
        // A segment with no open transaction gets a fresh transaction, so the segment is not lost.
        if (curTran == null) {
            log.warn("Attempt to complete segment parsing without active transaction. Segment:\n{}", curSeg);
            curTran = new NcpdpTransaction();
        }
        curTran.addSeg(curSeg);
        curSeg = null;
    }
    
    void completeTran() {
        if (curTran == null) {
            return;
        }
        completeSeg();
        results.addTran(curTran);
        curTran = null;
    }

}
