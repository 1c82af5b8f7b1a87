/*
 * Gathers the summary of a batch status from its child entities. Each StatusInfo is appended to a
 * list. Amounts and quantities are sorted by their type into accepted or rejected totals, and
 * children of any other kind are ignored. The trace identifier is bound to element TRN02 through
 * the field annotations rather than in this code.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiSeg;
import hdi.model.Amount;
import hdi.model.Quantity;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.QuantityType;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(desc = "Status of multiple claims provided at a provider or a receiver level. At the receiver"
    + " level, this is a status of all claims in the transaction.")
public class BatchStatus
    extends BaseEdiEntity {

    @EdiElt(pos = 2, seg = "TRN")
    @Prop(edi = "TRN02", desc = "Transaction control number from 837 for the status at the receiver"
        + " level. It is a dummy number for the provider-level status; should be ignored.")
    private String traceIdentifier;
    @Prop(objType = ObjType.STATUS_INFO)
    private List<StatusInfo> statusInfos;
    @Prop(quantityType = QuantityType.APPROVED)
    private BigDecimal acceptedQuantity;
    @Prop(amtType = AmountType.IN_PROCESS)
    private BigDecimal acceptedAmount;
    @Prop(quantityType = QuantityType.REJECTED)
    private BigDecimal rejectedQuantity;
    @Prop(amtType = AmountType.RETURNED)
    private BigDecimal rejectedAmount;

    @Override
    protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
        if (segEnt instanceof StatusInfo statusInfo) {
            // The list field starts out null. addWithInit receives it as it is, and the list it
            // returns replaces the field.
            statusInfos = CollectionUtils.addWithInit(statusInfos, statusInfo);
        } else if (segEnt instanceof Amount amount && amount.type() != null) {
            switch (amount.type()) {
                case IN_PROCESS -> acceptedAmount = amount.amount();
                case RETURNED -> rejectedAmount = amount.amount();
            }
        } else if (segEnt instanceof Quantity quantity && quantity.type() != null) {
            switch (quantity.type()) {
                // ACKNOWLEDGED counts as accepted and UNACKNOWLEDGED as rejected, even though the
                // field annotations name only APPROVED and REJECTED. For example, ACKNOWLEDGED 5
                // followed by APPROVED 3 leaves acceptedQuantity at 3.
                case APPROVED, ACKNOWLEDGED -> acceptedQuantity = quantity.quantity();
                case REJECTED, UNACKNOWLEDGED -> rejectedQuantity = quantity.quantity();
            }
        }
    }

}
