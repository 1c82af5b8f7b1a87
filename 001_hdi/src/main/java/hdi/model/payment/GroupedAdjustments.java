/*
 * Builds the adjustments for one CAS segment. It first maps the group element, then turns the
 * repeating reason, amount and quantity elements into Adjustment objects that share that group.
 * Later, reason code entities are attached to the matching adjustments.
 */
package hdi.model.payment;

import hdi.codeent.CodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.CarcRarcType;

import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Transient;

@Getter @ToString @EqualsAndHashCode @Accessors(fluent = true)
public class GroupedAdjustments implements EdiEntity {
    public final static EdiObjectMapper<GroupedAdjustments> mapper = new EdiObjectMapper<>();

    @EdiElt("adjustment_group_code") private AdjustmentGroup group;
    @EdiElt.Exclude
    private List<Adjustment> adjustments;

    /**
     * Keeps the source segment, but leaves it out of persistence and toString.
     */
    @EdiElt.Exclude @Transient @ToString.Exclude
    private EdiSeg seg;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        this.seg = seg;
        // Fills the group first, because the loop below copies it into each adjustment.
        mapper.populate(this, seg);

        var trioNames = Set.of("adjustment_reason_code", "adjustment_amount", "adjustment_quantity");
        // Hands the mapper the three element names that repeat within the segment, with a factory
        // for each new Adjustment.
        this.adjustments  = Adjustment.mapper.mapRepeating(trioNames, seg.eltSet(), Adjustment::new);
        // Needed because Adjustment excludes its group from element mapping, so without this step
        // each adjustment would keep a null group.
        this.adjustments.forEach(adj -> adj.group(this.group));
    }

    /**
     * Requires populateFromSegInitial to have run first so the adjustment list exists. Only CARC
     * entities are applied, to every adjustment whose stripped reason code equals the entity's
     * code exactly, so duplicate codes all receive the same entity.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity.subType() == CarcRarcType.CARC) {
            for (Adjustment adjustment : this.adjustments)
                if (codeEntity.code().equals(adjustment.reasonCode()))
                    adjustment.reason(codeEntity);
        }
    }
}
