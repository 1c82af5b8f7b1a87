/*
 * Holds one claim status reported at either the provider or the receiver level, built up while EDI
 * segments are parsed. When its first segment arrives it takes the parser's current transaction.
 * Later descendant segments contribute the party and the batch status, but only when they sit in a
 * loop whose name ends in the same character as this entity's loop. The trace identifier and the
 * status details are then read from the batch status.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.EdiTransaction;
import hdi.edi.csv.PaymentCsv;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.orgperson.OrgOrPerson;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class BaseProviderReceiverStatus
    extends BaseEdiEntity
    implements ReceiverProviderClaimStatus {

    @EdiElt.Exclude
    @Setter
    @ToString.Exclude
    @Prop(masterClass = PaymentCsv.class)
    private String id;
    @Prop(desc = "Type of this object, set to 'PROVIDER_STATUS' or 'RECEIVER_STATUS'")
    private final ObjectType objectType;
    @JsonIgnore
    private OrgOrPerson party;
    @Prop(objType = ObjType.BATCH_STATUS)
    private BatchStatus batchStatus;
    @Prop(masterClass = ClaimOrPayment.class)
    private EdiTransaction transaction;

    public BaseProviderReceiverStatus(ObjectType objectType) {
        // Each instance gets a newly generated ObjectId hex string; the setter can replace it
        // afterwards.
        this.id = ObjectId.get().toHexString();
        this.objectType = objectType;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults res) {
        super.populateFromSegInitial(seg, res);
        // The empty transaction is the fallback when no parsing results are passed. Otherwise the
        // value comes from res.curTransaction().
        this.transaction = new EdiTransaction();
        if (res != null) {
            this.transaction = res.curTransaction();
        }
    }

    @Override
    protected void populateFromDescendantSeg(EdiSeg seg, EdiEntity segEnt,
                                             EdiParsingResults results) {
        // Segments from an unrelated loop are ignored: a status in loop "2200C" skips a party from
        // loop "2100D", because "C" and "D" differ. A later matching party or batch overwrites an
        // earlier one.
        if (!isRelatedLoop(seg)) {
            return;
        }
        if (segEnt instanceof OrgOrPerson p) {
            party = p;
        } else if (segEnt instanceof BatchStatus batch) {
            batchStatus = batch;
        }
    }

    /**
     * Check that the passed segment's loop ends with the same suffix as this entity's loop.
     */
    protected boolean isRelatedLoop(EdiSeg seg) {
        // This uses this.seg, which the base class holds, so it must already be set before
        // descendants are checked. StringUtils.right returns null for a null loop, and two nulls
        // count as equal.
        String myLoopSuffix = StringUtils.right(this.seg.loop(), 1);
        String segLoopSuffix = StringUtils.right(seg.loop(), 1);
        return StringUtils.equals(myLoopSuffix, segLoopSuffix);
    }

    void setTransaction(EdiTransaction ediTransaction) {
        transaction = ediTransaction;
    }

    @Override
    public String traceIdentifier() {
        if (batchStatus != null) {
            // Without a batch status there is no trace identifier, so this returns null.
            return batchStatus.traceIdentifier();
        }
        return null;
    }

    @Override
    public List<StatusInfo> statusInfos() {
        if (batchStatus != null) {
            return batchStatus.statusInfos();
        }
        // An absent batch status yields an immutable empty list rather than null.
        return List.of();
    }
}
