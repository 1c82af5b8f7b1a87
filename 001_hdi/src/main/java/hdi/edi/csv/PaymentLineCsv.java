/*
 * Flattens one ServiceLine into a row nested under PaymentCsv.lines, each field annotated with its
 * SVC element, date type, reference type or the ServiceLine field it mirrors. The constructor
 * copies scalars directly and keeps procedures as prepared CodeEntity objects. It reduces drug and
 * revenue codes to code strings and passes every list through CsvUtils.prepList. The no-arg
 * constructor repeats this on an empty ServiceLine, and PaymentCsv uses it for the blank line of a
 * claim with no service lines.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.model.Amount;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * No getters or setters are generated; serialization relies on Jackson's field-level
 * auto-detection.
 */
@ToString @Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2110", seg = "SVC")
public class PaymentLineCsv {

    // Control number is a concept that spans 837 and 835
    @Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER, desc = "Line item control number from 837")
    private String controlNumber;

    /**
     * Procedure stays a full CodeEntity prepared as PROCEDURE type, while the revenue and drug
     * codes below are flattened to strings.
     */
    @Prop(edi = "SVC01", desc = "Adjudicated procedure code",
            objType = ObjType.PROCEDURE, procType = {ProcType.HCPCS, ProcType.ADA, ProcType.ABC, ProcType.HIEC}, codeLookupQuery = "type=procedure")
    private CodeEntity procedure;

    @Prop(edi = {"SVC01", "SVC04"}, desc = "Adjudicated revenue code", objType = ObjType.REV_CODE, ubType = UbCodeType.REVENUE_CODE)
    private String revenueCode;

    @Prop(edi = "SVC01", desc = "Adjudicated drug code (NDC)", codeLookupQuery = "type=drug")
    private String drugCode;
    @Prop(edi = "SVC02") private BigDecimal chargeAmount;
    @Prop(masterClass = ServiceLine.class)
    private BigDecimal paidAmount;
    @Prop(edi = "SVC05") private BigDecimal unitCount;

    @Prop(masterClass = ServiceLine.class)
    private CodeEntity originalProcedure;

    @Prop(masterClass = ServiceLine.class)
    private String originalRevenueCode;

    /**
     * fieldName gives the ServiceLine name where the column name differs; e.g. this column is
     * filled from line.originalDrug().
     */
    @Prop(masterClass = ServiceLine.class, fieldName = "originalDrug")
    private String originalDrugCode;

    @Prop(edi = "SVC07") private BigDecimal originalUnitCount;

    @Prop(dateType = {DateType.SERVICE, DateType.SERVICE_PERIOD_START}, desc = "Service period start date") private LocalDate serviceDateFrom;
    @Prop(dateType = DateType.SERVICE_PERIOD_END,
            desc = "Service period end date. If not provided in EDI (single day), it is set to 'serviceDateFrom' ")
    private LocalDate serviceDateTo;

    @Prop(isDerived=true, desc = "Sum total of all adjustments for this service line")
    private BigDecimal totalAdjAmount;
    @Prop(desc = "Line adjustments", edi = "CAS", objType = ObjType.ADJUSTMENT)
    private List<Adjustment> adjs;

    @Prop(masterClass = ServiceLine.class)
    private List<Reference> serviceIds;

    @Prop(refType = ReferenceType.HEALTHCARE_POLICY_IDENTIFICATION)
    private String healthcarePolicyId;

    @Prop(masterClass = ServiceLine.class)
    private List<Reference> renderingProviderIds;
    /**
     * Filled from line.getAllowedAmount() rather than looked up in supplementalAmts here.
     */
    @Prop(isDerived=true, desc = "Allowed amount -- this is one of the amounts from the list of supplemental amounts")
    private BigDecimal allowedAmount;
    @Prop(masterClass = ServiceLine.class, fieldName = "supplementalAmounts")
    private List<Amount> supplementalAmts;
    @Prop(masterClass = ServiceLine.class, fieldName = "supplementalQuantities")
    private List<Quantity> supplementalQties;
    @Prop(masterClass = ServiceLine.class)
    private List<String> remarkCodes;

    /**
     * line must be non-null because it is dereferenced at once; its nested values may be null and
     * are passed on to the CsvUtils helpers.
     */
    public PaymentLineCsv(ServiceLine line) {
        this.chargeAmount = line.chargeAmount();
        this.paidAmount = line.paidAmount();
        this.unitCount = line.unitCount();
        this.originalUnitCount = line.originalUnitCount();
        this.serviceDateFrom = line.serviceDateFrom();
        this.serviceDateTo = line.serviceDateTo();
        this.healthcarePolicyId = line.healthcarePolicyId();

        this.procedure = CsvUtils.prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
        this.drugCode = CsvUtils.codeFromCodeEnt(line.drug());
        this.revenueCode = CsvUtils.codeFromCodeEnt(line.revenueCode());
        this.originalProcedure = CsvUtils.prepCodeEnt(line.originalProcedure(), PrimaryCodeType.PROCEDURE);
        this.originalDrugCode = CsvUtils.codeFromCodeEnt(line.originalDrug());
        this.originalRevenueCode = CsvUtils.codeFromCodeEnt(line.originalRevenueCode());

        // Both derived amounts come from ServiceLine getters, not from summing adjs or
        // supplementalAmts in this class.
        this.totalAdjAmount = line.getTotalAdjustmentAmount();
        this.allowedAmount = line.getAllowedAmount();
        this.adjs = CsvUtils.prepList(line.adjustments(), new Adjustment());

        // The 837 line item control number is taken from the line's sourceLineId.
        this.controlNumber = line.sourceLineId();
        this.serviceIds = CsvUtils.prepList(line.serviceIds(), new Reference());
        this.renderingProviderIds = CsvUtils.prepList(line.renderingProviderIds(), new Reference());
        this.supplementalAmts = CsvUtils.prepList(line.supplementalAmounts(), new Amount());
        this.supplementalQties = CsvUtils.prepList(line.supplementalQuantities(), new Quantity());
        // Remark codes are plain strings, so null is passed where the other lists pass a new blank
        // element.
        this.remarkCodes = CsvUtils.prepList(line.remarkCodes(), null);
    }

    /**
     * PaymentCsv.prepLines uses this to build the blank line for claims without service lines.
     */
    public PaymentLineCsv() {
        this(new ServiceLine());
    }
}
