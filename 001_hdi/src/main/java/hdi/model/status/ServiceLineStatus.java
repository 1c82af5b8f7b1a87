/*
 * Holds one service line of a claim status response (loop 2220D) together with its statuses.
 * Charge and unit count come straight from SVC elements. The other fields are filled as child
 * segment entities arrive through populateFromChildSeg and code entities arrive through
 * addCodeEntityForSeg, and each of these sorts its input into a field by runtime type and
 * qualifier. A repeated reference or service date overwrites the earlier one, whereas status
 * entries accumulate in arrival order.
 */
package hdi.model.status;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.edi.csv.PaymentLineCsv;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiSeg;
import hdi.model.DateTimePeriod;
import hdi.model.Reference;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2220D", desc = "Service line information and its status")
@ToString
@EqualsAndHashCode
@Accessors(fluent = true)
public class ServiceLineStatus extends BaseEdiEntity {
    @Getter
    @Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER, desc = "Line item control number from 837")
    private String controlNumber; // From REF Loop
    @Getter
    @EdiElt(seg = "SVC", pos = 2)
    private BigDecimal chargeAmount;
    @Getter
    @EdiElt(seg = "SVC", pos = 7)
    private BigDecimal unitCount;
    @Getter
    @EdiElt.Exclude
    @Prop(edi = "SVC01", objType = ObjType.PROCEDURE)
    private CodeEntity procedure; // from SVC01
    @Getter
    @EdiElt.Exclude
    @Prop(edi = "SVC01,SVC04", objType = ObjType.REV_CODE)
    private CodeEntity revenueCode;
    @Getter
    @Prop(refType = ReferenceType.PHARMACY_PRESCRIPTION_NUMBER)
    private String prescriptionNumber;
    @Getter
    @Prop(masterClass = PaymentLineCsv.class)
    private LocalDate serviceDateFrom;
    @Getter
    @Prop(masterClass = PaymentLineCsv.class)
    private LocalDate serviceDateTo;
    @Getter
    @Prop(objType = ObjType.STATUS_INFO)
    private List<StatusInfo> statusInfos;

    /**
     * Dispatches on the entity's class. References with a null type, references of other
     * qualifiers and entities of any other class are ignored, and a later reference of the same
     * kind replaces the value stored earlier.
     */
    @Override
    protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
        if (segEnt instanceof Reference reference && reference.type() != null) {
            switch (reference.type()) {
                case PROVIDER_CONTROL_NUMBER, LINE_ITEM_CONTROL_NUMBER -> controlNumber = reference.identification();
                case PHARMACY_PRESCRIPTION_NUMBER -> prescriptionNumber = reference.identification();
                default -> {
                }
            }
        } else
        if (segEnt instanceof DateTimePeriod dt) {
            // Only service-type dates are kept; any other date qualifier falls through without
            // changing either date field.
            if (dt.type() == DateType.SERVICE) {
                serviceDateFrom = dt.date();
                serviceDateTo = dt.dateTo();
                if (serviceDateTo == null) {
                    serviceDateTo = serviceDateFrom; // A missing "To" date means a single-day period.
                }
            }
        } else if (segEnt instanceof StatusInfo statusInfo) {
            // Status entries are appended rather than replaced, so a line with two STC segments
            // keeps both in segment order.
            statusInfos = CollectionUtils.addWithInit(statusInfos, statusInfo);
        }
    }

    /**
     * Routes a parsed code by its subtype: the UB revenue code subtype fills revenueCode, any
     * ProcType subtype fills procedure, and every other subtype is dropped without effect.
     */
    @Override
    public void addCodeEntityForSeg(CodeEntity codeEntity) {
        if (codeEntity.subType().equals(UbCodeType.REVENUE_CODE)) {
            revenueCode = codeEntity;
        } else if (codeEntity.subType() instanceof ProcType) {
            procedure = codeEntity;
        }
    }
}
