/*
 * Reads an LX segment's assigned line number through the mapper and reports it in a summary.
 */
package hdi.edi.edient;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * LX segment
 */
@Accessors(fluent = true) @Getter
public class Lx implements EdiEntity {

    private static final EdiObjectMapper<Lx> mapper = new EdiObjectMapper<>();

    /**
     * Being a primitive int, it reads as 0 in the summary if the mapper never sets it.
     */
    private int assignedNumber;
    
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        return "Assigned line number: " + assignedNumber;
    }
}
