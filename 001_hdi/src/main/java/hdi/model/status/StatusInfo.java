/*
 * Represents one STC status segment. After its simple elements are populated, the initial
 * population step builds a StatusCodeInfo from each of composites 1, 10 and 11 that is present,
 * appending them in that order. The action code setter derives the action type. The resulting
 * entities are collected by the enclosing service line.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(seg = "STC", desc = "Status Information")
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public class StatusInfo extends BaseEdiEntity {

    @EdiElt(pos = 2, seg = "STC")
    @Getter
    private LocalDate effectiveDate;

    @Prop(edi = "STC03")
    @Getter
    private String actionCode;

    @Prop(edi = "STC03", desc = "Status action type (action code translated to constant/enum), ACCEPT or REJECT")
    @Getter
    private StatusActionType actionType;

    @EdiElt(pos = 4, seg = "STC")
    @Getter
    private BigDecimal chargeAmount;

    @Prop(objType = ObjType.STATUS_CODE_INFO, edi = "STC01,STC10,STC11")
    private List<StatusCodeInfo> statusCodeInfos;

    @EdiElt(pos = 12, seg = "STC")
    @Getter
    private String message;

    @Override
    public void populateFromSegInitial(final EdiSeg seg, final EdiParsingResults results) {
        // Base population runs first. The three composites are handled here because each expands
        // into its own object rather than a single field, so a segment with only STC01 yields a
        // one-element list.
        super.populateFromSegInitial(seg, results);
        populateStatusCodeInfo(seg.eltByPosition(1));
        populateStatusCodeInfo(seg.eltByPosition(10));
        populateStatusCodeInfo(seg.eltByPosition(11));
    }

    private void populateStatusCodeInfo(Elt statusCodeCompositeElt) {
        if (statusCodeCompositeElt != null && statusCodeCompositeElt.eltSet() != null) {
            final StatusCodeInfo statusCodeInfo = new StatusCodeInfo();
            EDI_MAPPER.populateObject(statusCodeInfo, statusCodeCompositeElt.eltSet());
            statusCodeInfos = CollectionUtils.addWithInit(statusCodeInfos, statusCodeInfo);
        }
    }

    /**
     * Returns an empty immutable list when no composite was present, so callers need no null
     * check.
     */
    public List<StatusCodeInfo> statusCodeInfos() {
        return statusCodeInfos != null ? statusCodeInfos : List.of();
    }

    /**
     * Stores the raw code and its translation together: "U" gives REJECT, "WQ" gives ACCEPT, and
     * anything unmatched leaves actionType null.
     */
    @EdiElt(pos = 3, seg = "STC")
    public void actionCode(String actionCode) {
        this.actionCode = actionCode;
        this.actionType = StatusActionType.fromEdi(actionCode);
    }

}
