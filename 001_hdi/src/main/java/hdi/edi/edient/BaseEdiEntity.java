/*
 * Builds an entity from an EDI segment by filling its annotated fields with a shared mapper, then
 * keeps the segment's key information so it can route later, related segments to subclass hooks.
 * populateFromSegInitial must run before populateFromSeg, because populateFromSeg reads the stored
 * segment and would throw a NullPointerException if it were null.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import org.springframework.data.annotation.Transient;

public class BaseEdiEntity implements EdiEntity {
    protected static final EdiObjectMapper<BaseEdiEntity> EDI_MAPPER = new EdiObjectMapper<>();
    
    /**
     * Excluded from EDI mapping, persistence and JSON output; it serves only as the reference for
     * deciding how later segments relate to this entity.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    protected EdiSeg seg;
    
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        EDI_MAPPER.populate(this, seg);
        // Set after mapping, and it holds the value returned by cloneKeySegInfo rather than the
        // incoming segment.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }
    
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // The two checks are independent, so a segment for which both are true reaches both hooks,
        // with the child hook called first.
        if (this.seg.isParentOf(seg))
            populateFromChildSeg(seg, seg.entity());
        if (this.seg.isAncestorOf(seg))
            populateFromDescendantSeg(seg, seg.entity(), ediParsingResults);
    }
    
    /**
     * Hook for entities that allow nesting; called for each direct child segment.
     */
    protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {}
    
    /**
     * Hook for entities that allow nesting; called for each descendant segment.
     */
    protected void populateFromDescendantSeg(EdiSeg seg, EdiEntity segEnt, EdiParsingResults ediParsingResults) {}
}
