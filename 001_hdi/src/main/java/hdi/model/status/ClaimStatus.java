/*
 * Builds the status of one claim in a 277CA from its TRN. When the TRN is reached, the entity
 * takes the current transaction and the patient already recorded in the parse. Child STC, REF, DTP
 * and service line entities then fill lists and fields by type. prepForApi trims the line codes
 * before output.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ClaimOrPayment;
import hdi.model.DateTimePeriod;
import hdi.model.ObjectType;
import hdi.model.Reference;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.util.CollectionUtils;

import java.time.LocalDate;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

/**
 * Status of one claim in a 277CA acknowledgment (loop 2200D). Not to be confused with
 * {@link hdi.model.payment.ClaimStatus}, the 835 claim status code.
 */
@Getter
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2200D", seg = "TRN", desc = "Status of a claim, with the statuses of its service lines")
public class ClaimStatus
    extends BaseEdiEntity
    implements ReceiverProviderClaimStatus {

    /**
     * Final, and set once in the constructor.
     */
    @EdiElt.Exclude
    @ToString.Exclude
    @Prop(isDerived = true, desc = "Unique status identifier assigned by the converter")
    private final String id;
    /**
     * The same constant for every instance.
     */
    @Prop(desc = "Type of this object, set to 'CLAIM_STATUS'")
    private final ObjectType objectType = ObjectType.CLAIM_STATUS;
    /**
     * TRN02; position 1 is not mapped.
     */
    @EdiElt(pos = 2, seg = "TRN")
    @Prop(edi = "TRN02", desc = "Patient control number (CLM01) of the claim in the 837")
    private String traceIdentifier;
    /**
     * Read it through statusInfos(), which never returns null.
     */
    @Prop(objType = ObjType.STATUS_INFO)
    private List<StatusInfo> statusInfos;
    /**
     * Set from a REF of type PAYER_CLAIM_NUMBER; a repeat overwrites it.
     */
    @Prop(refType = ReferenceType.PAYER_CLAIM_NUMBER)
    private String payerClaimControlNumber;
    /**
     * Set from a REF of type CLAIM_NUMBER, despite the field name.
     */
    @Prop(refType = ReferenceType.CLAIM_NUMBER)
    private String clearinghouseTraceNumber;
    /**
     * Set from a REF of type BILL_TYPE.
     */
    @Prop(refType = ReferenceType.BILL_TYPE, desc = "Institutional bill type")
    private String billTypeIdentifier;
    /**
     * Both service dates come from the same SERVICE DTP.
     */
    @Prop(dateType = DateType.SERVICE)
    private LocalDate serviceDateFrom;
    /**
     * Equal to serviceDateFrom when the DTP gives a single date.
     */
    @Prop(dateType = DateType.SERVICE)
    private LocalDate serviceDateTo;
    /**
     * Appended as the service line entities arrive.
     */
    @Prop(loop = "2220D", objType = ObjType.SERVICE_LINE_STATUS)
    private List<ServiceLineStatus> lineStatuses;
    /**
     * Taken from the parse results, not from a child segment.
     */
    @Prop(loop = "2100D", entityRole = EntityRole.PATIENT, objType = ObjType.PARTY_ID_NAME)
    private OrgOrPerson patient;
    /**
     * Replaced by the parse's current transaction when results are present.
     */
    @Prop(masterClass = ClaimOrPayment.class)
    private EdiTransaction transaction;

    public ClaimStatus() {
        // A new ObjectId per instance gives a 24-character hex id.
        this.id = ObjectId.get().toHexString();
    }

    /**
     * The patient (2100D) comes before the TRN under the same HL, so it is already among the
     * entities of the transaction.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults res) {
        // Maps TRN02 before the transaction and patient are set.
        super.populateFromSegInitial(seg, res);
        // Without results, this empty transaction stays in place.
        this.transaction = new EdiTransaction();
        if (res != null) {
            // The empty transaction made above is discarded here.
            this.transaction = res.curTransaction();
            // Looked up by role among the parties recorded in the results.
            this.patient = res.findPartyByRole(EntityRole.PATIENT);
        }
    }

    @Override
    protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
        // Each STC child is appended in order.
        if (segEnt instanceof StatusInfo statusInfo) {
            statusInfos = CollectionUtils.addWithInit(statusInfos, statusInfo);
        } else if (segEnt instanceof Reference reference && reference.type() != null) {
            switch (reference.type()) {
                case PAYER_CLAIM_NUMBER -> payerClaimControlNumber = reference.identification();
                case CLAIM_NUMBER -> clearinghouseTraceNumber = reference.identification();
                case BILL_TYPE -> billTypeIdentifier = reference.identification();
                // A REF of any other type is ignored.
                default -> {
                }
            }
        } else if (segEnt instanceof DateTimePeriod dt && dt.type() == DateType.SERVICE) {
            // A range sets From and To to its two ends; a single date sets both to the same day. A
            // later SERVICE DTP overwrites both.
            serviceDateFrom = dt.date();
            // a single date is a one-day period
            serviceDateTo = dt.dateTo() != null ? dt.dateTo() : dt.date();
        } else if (segEnt instanceof ServiceLineStatus lineStatus) {
            // Each service line is appended in arrival order.
            lineStatuses = CollectionUtils.addWithInit(lineStatuses, lineStatus);
        }
    }

    @Override
    public List<StatusInfo> statusInfos() {
        // The field stays null until the first STC; List.of() returns an empty immutable list
        // instead.
        return statusInfos != null ? statusInfos : List.of();
    }

    /**
     * Drops the nice-to-have attributes of the line codes, as claims do.
     */
    public void prepForApi() {
        // The list is null when the claim has no service lines.
        if (lineStatuses != null) {
            for (ServiceLineStatus lineStatus : lineStatuses) {
                trimNiceToHave(lineStatus.procedure());
                trimNiceToHave(lineStatus.revenueCode());
            }
        }
    }

    private static void trimNiceToHave(CodeEntity codeEntity) {
        // A line may lack a procedure or a revenue code.
        if (codeEntity != null) {
            codeEntity.trimNiceToHave();
        }
    }
}
