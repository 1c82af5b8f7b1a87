/*
 * Reads an HL segment's hierarchical id and parent id through the mapper and renders them as a
 * one-line summary.
 */
package hdi.edi.edient;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.util.FormattingUtils;

import lombok.Getter;
import lombok.experimental.Accessors;

public class Hl implements EdiEntity {

    private static final EdiObjectMapper<Hl> mapper = new EdiObjectMapper<>();
    
    @Accessors(fluent = true) @Getter
    @EdiElt("hierarchical_id_number")
    private Integer loopNumber;
    
    @Accessors(fluent = true) @Getter
    @EdiElt("hierarchical_parent_id_number")
    private Integer parentNumber;
    
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        mapper.populate(this, seg);
    }

    @Override
    public String summaryString() {
        // Either number may be null: loop 3 with parent 1 joins "Loop number: 3" and "Parent loop
        // number: 1" through FormattingUtils.concat with a space, and both null leaves an empty
        // string.
        String s = "";
        if (loopNumber != null)
            s = "Loop number: " + loopNumber;
        if (parentNumber != null)
            s = FormattingUtils.concat(s, "Parent loop number: " + parentNumber, " ");
        return s;
    }
}
