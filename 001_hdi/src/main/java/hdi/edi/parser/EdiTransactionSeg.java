/*
 * Transaction-level EDI segment that adds a transaction type to the inherited segment data, and
 * setting the type refreshes any attached entity from this segment.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.legacyparser.EdiSegment;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Field visibility ANY lets Jackson read the private transactionType, and equality compares it
 * along with the superclass state.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode(callSuper = true)
public class EdiTransactionSeg extends EdiSeg {

    private TransactionType transactionType;
    public static final String CONTROL_NUMBER_NAME = "transaction_set_control_number";

    public EdiTransactionSeg(EdiSegment coreParserEdiSegment, boolean buildLoopHierarchy,
                             EdiParsingResults ediParsingResults) {
        super(coreParserEdiSegment, buildLoopHierarchy, ediParsingResults);
    }

    public EdiTransactionSeg transactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
        // Re-populates only when an entity exists, then returns this for chaining.
        if (entity() != null) {
            entity().populateFromSegInitial(this, null);
        }

        return this;
    }
}
