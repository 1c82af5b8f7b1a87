/*
 * Builds a provider-level adjustment from a parsed PLB segment. populateFromSegInitial runs the
 * base population first. It then turns the segment's reason/amount element pairs into
 * ProviderAdjustmentReasonAmount entries and registers each reason with the parsing results.
 * Finally it copies the current transaction, taking its sender as payer and its receiver as payee.
 * prepForApi needs populateFromSegInitial to have run first, because the transaction field starts
 * out null until population assigns it.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.edi.EdiTransaction;
import hdi.edi.csv.PaymentCsv;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.model.ObjectType;
import hdi.model.RootObj;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

import static hdi.edi.parser.DataType.ELT_SET;
import static org.bson.types.ObjectId.get;

@EdiObj(seg = "PLB",
        jsonExample = "835/835-provider-level-adjustment",
        desc = "Provider level adjustment information for debit or credit transactions such " +
               "as, accelerated payments, cost report settlements for a fiscal year and " +
               "timeliness report penalties unrelated to a specific claim or service")
@Getter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@EqualsAndHashCode(callSuper = false)
public class ProviderAdjustment extends BaseEdiEntity implements RootObj {

    @EdiElt.Exclude
    @Prop(masterClass = PaymentCsv.class)
    @ToString.Exclude
    final String id = get().toHexString();

    @EdiElt.Exclude
    @Prop(desc = "Type of this object, always set to 'PROVIDER_ADJUSTMENT'")
    @ToString.Exclude
    protected ObjectType objectType = ObjectType.PROVIDER_ADJUSTMENT;

    @EdiElt(pos = 1, seg = "PLB", isRequired = true)
    String providerIdentifier;

    @EdiElt(pos = 2, seg = "PLB", isRequired = true)
    LocalDate fiscalPeriodDate;

    @EdiElt.Exclude
    @Prop(objType = ObjType.PROVIDER_ADJUSTMENT_REASON_AMOUNT)
    List<ProviderAdjustmentReasonAmount> adjustments = new ArrayList<>();

    @EdiElt.Exclude
    @Prop(masterClass = PaymentCsv.class)
    OrgOrPerson payer;

    @EdiElt.Exclude
    @Prop(masterClass = PaymentCsv.class)
    OrgOrPerson payee;

    @EdiElt.Exclude
    @Prop(objType = ObjType.TRANSACTION_835,
          desc = "Parent EDI transaction for this adjustment")
    @ToString.Exclude
    EdiTransaction transaction;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {

        super.populateFromSegInitial(seg, results);

        // Every mapped pair's reason is added to results here, so the code entities are collected
        // during parsing rather than afterwards.
        adjustments = mapPaymentAdjustments(seg, results);

        // An empty transaction is assigned first so the field is non-null after population even
        // when no current transaction exists; in that case payer and payee stay unset.
        transaction = new EdiTransaction();
        if (results != null && results.curTransaction() != null) {
            transaction = new EdiTransaction(results.curTransaction());
            payer = transaction.sender();
            // The transaction's payer identifier fills the sender's identifier only when the
            // sender has none, so an identifier already on the sender is kept.
            if (StringUtils.isNotBlank(transaction.payerIdentifier())
                && payer.identifier() == null) {
                payer.identifier(transaction.payerIdentifier());
            }
            payee = transaction.receiver();
        }
    }
    private List<ProviderAdjustmentReasonAmount> mapPaymentAdjustments(EdiSeg seg,
                                                                       EdiParsingResults results) {

        List<ProviderAdjustmentReasonAmount> adjustments = new ArrayList<>();

        // Reason/amount pairs start at PLB03/PLB04 and go up to PLB13/PLB14
        int         startPos = 3;
        int         lastPos = 13;
        // Pairs sit at odd positions with the amount right after, and the loop stops at the
        // element count. A segment with 6 elements therefore visits pos 3 and 5, giving pairs
        // (3,4) and (5,6); a full segment reaches (13,14).
        for (int pos = startPos;
                 pos <= lastPos && pos <= seg.eltSet().elts().size();
                 pos += 2) {

            Elt reasonElt = seg.eltByPosition(pos);
            Elt amountElt = seg.eltByPosition(pos + 1);
            // A pair is skipped only when both elements are absent; if just one is present, an
            // entry is still added with null for the missing side.
            if (reasonElt == null && amountElt == null) continue;

            ProviderAdjustmentReasonAmount paymentAdjustment
                                   = mapPaymentAdjustment(reasonElt, amountElt);
            adjustments.add(paymentAdjustment);
            if (paymentAdjustment.reason() != null) {
                results.addCodeEntity(paymentAdjustment.reason());
            }
        }
        return adjustments;
    }

    private ProviderAdjustmentReasonAmount mapPaymentAdjustment(Elt reasonElt, Elt amountElt) {

        BigDecimal amount = null;
        if (amountElt != null) amount = amountElt.bigDecimalVal();

        String reasonCode = null;
        String referenceIdentification = null;
        if (reasonElt != null) {
            // A composite reason element carries the code in component 1 and an optional reference
            // identification in component 2 (PLB03-1/PLB03-2); a plain element supplies only the
            // code.
            if (reasonElt.dataType() == ELT_SET) {
                EltSet reasonSet = reasonElt.eltSet();
                Elt reasonCodeElt = reasonSet.eltByPosition(1);
                if (reasonCodeElt != null) reasonCode =reasonCodeElt.stringVal();
                Elt refElt = reasonSet.eltByPosition(2);
                if (refElt != null) referenceIdentification = refElt.stringVal();
            }
            else {
                reasonCode =reasonElt.stringVal();
            }
        }

        return new ProviderAdjustmentReasonAmount(reasonCode,
                                                  referenceIdentification,
                                                  amount);
    }

    /**
     * Trims the reason code entities and clears the copied transaction's sender and receiver.
     * Payer and payee still hold what was taken from them during population.
     */
    public void prepForApi() {
        trimCodeEntities();
        transaction.sender(null);
        transaction.receiver(null);
    }

    private void trimCodeEntities() {
        // Reasons are always set by the three-argument constructor, so the null check only matters
        // for entries built some other way.
        for (ProviderAdjustmentReasonAmount adjustment : adjustments) {
            if (adjustment.reason() != null) {
                adjustment.reason().trimNiceToHave();
            }
        }
    }

}
