/*
 * Flattens one Payment, together with values taken from its enclosing transaction, into a
 * field-per-column object for CSV output, each field annotated with its EDI element, date type,
 * amount type or entity role. The constructor copies scalars directly and passes code entities,
 * parties and lists through CsvUtils helpers. Service lines become PaymentLineCsv rows through
 * prepLines, and patient and subscriber are unwrapped by prepOptionalPatSub. The no-arg
 * constructor runs the same code on an empty Payment. Jackson reads the private fields directly
 * because of field-level auto-detection.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.TransactionType;
import hdi.model.Amount;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.ClaimStatus;
import hdi.model.payment.Payment;
import hdi.model.payment.PaymentMethodType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Fluent, chained accessors: the only generated setter, id(String), returns this so it can follow
 * construction in one expression.
 */
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2100", seg = "CLP", csvExample = "835/835-all-fields", interactiveExample = "payments/comprehensive/")
public class PaymentCsv {

    /**
     * The constructor never sets this, so it stays null until a caller assigns it through the
     * fluent setter.
     */
    @Setter @Prop(isDerived=true, desc = "Unique payment identifier assigned by the converter")
    private String id;
    /**
     * Fixed at field initialisation to the payment transaction code and never reassigned, so every
     * instance carries the same value.
     */
    @Prop(edi = "ST01", desc = "Transaction set identifier code")
    final private String transactionType = TransactionType.PAYMENT.ediCode();
    /**
     * Stays null when the transaction has no file info; see the null check in the constructor.
     */
    @Prop(isDerived=true, desc = "Converted X12 EDI file name")
    private String fileName;
    @Prop(edi = "ST02", desc = "Transaction set control number")
    private String transactionControlNumber;

    @Prop(edi = "CLP01",
            desc = "Identifier used to track a claim from creation by the health care provider through payment")
    private String patientControlNumber;
    @Prop(masterClass = PaymentCsv.class)
    private ClaimStatus claimStatus;
    @Prop(edi = "CLP03") private BigDecimal chargeAmount;
    @Prop(edi = "CLP04") private BigDecimal paymentAmount;
    @Prop(edi = "CLP05") private BigDecimal patientResponsibilityAmount;
    @Prop(edi = "CLP06") private String claimFilingIndicatorCode;

    @Prop(edi = "CLP07") private String payerControlNumber;

    @Prop(edi = "CLP08", objType = ObjType.FACILITY,
            desc = "Place of service code (professional/dental) or UB facility code (institutional) from the original claim")
    private CodeEntity facility;

    @Prop(edi = "CLP09", codeLookupQuery = "type=frequency_code") private String frequencyTypeCode;
    @Prop(edi = "CLP11", desc = "Diagnosis-related group code. Institutional claims only.")
    private String drgCode;
    @Prop(edi = "CLP12", desc = "Adjudicated DRG weight. Institutional claims only.")
    private BigDecimal drgWeight;
    @Prop(edi = "CLP13", desc = "Adjudicated discharge fraction. Institutional claims only. " +
            "This is a percentage expressed as decimal.")
    private BigDecimal dischargeFraction;

    // BPR
    @Prop(edi = "BPR02") private BigDecimal totalPaymentAmount;
    @Prop(edi = "BPR03") private String creditOrDebitFlagCode;
    @Prop(edi = "BPR04") private PaymentMethodType paymentMethodType;
    @Prop(edi = "BPR15") private String receiverAccountNumber;
    @Prop(edi = "BPR16") private LocalDate paymentDate;

    @Prop(edi = "TRN02") private String checkOrEftTraceNumber;
    @Prop(edi = "TRN03",
            desc = "Payer identifier. This must be a '1' followed by the payer EIN. " +
                    "This field is also copied to the payerIdentifier field if it wasn't provided in N104.")
    private String payerEin;

    @Prop(dateType = DateType.PRODUCTION) private LocalDate productionDate;
    @Prop(isDerived=true, desc = "Sum total of all adjustments from all service lines")
    private BigDecimal totalAdjAmount;
    /**
     * Final, assigned exactly once in the constructor through CsvUtils.prepList with a new blank
     * Adjustment as the second argument.
     */
    @Prop(desc = "Claim adjustments", edi = "CAS", objType = ObjType.ADJUSTMENT)
    final private List<Adjustment> adjs;

    /**
     * Payer and payee both come from N1 and are told apart only by their entity role.
     */
    @Prop(edi = "N1", entityRole = EntityRole.PAYER, objType = ObjType.PARTY) final private OrgOrPerson payer;
    @Prop(edi = "N1", entityRole = EntityRole.PAYEE, objType = ObjType.PARTY) final private OrgOrPerson payee;

    @Prop(entityRole = EntityRole.PATIENT, objType = ObjType.PARTY_ID_NAME,
            desc = "The insured (subscriber) or patient from the original claim")
    private OrgOrPerson patient;
    @Prop(entityRole = EntityRole.SUBSCRIBER, objType = ObjType.PARTY_ID_NAME,
            desc = "The insured (subscriber) from the original claim if the insured is different from the patient")
    private OrgOrPerson subscriber;
    @Prop(entityRole = EntityRole.CORRECTED_INSURED, objType = ObjType.PARTY_ID_NAME)
    private OrgOrPerson correctedPatient;

    @Prop(entityRole = EntityRole.SERVICE_PROVIDER, objType = ObjType.PARTY_ID_NAME)
    final private OrgOrPerson serviceProvider;
    @Prop(entityRole = EntityRole.CROSSOVER_CARRIER, objType = ObjType.PARTY_ID_NAME)
    final private OrgOrPerson crossoverCarrier;
    @Prop(entityRole = EntityRole.PAYER, objType = ObjType.PARTY_ID_NAME,
            desc = "Corrected priority payer, meaning that current payer believes that " +
            "another payer has priority for making a payment")
    final private OrgOrPerson correctedPayer;
    @Prop(entityRole = EntityRole.OTHER_SUBSCRIBER, objType = ObjType.PARTY_ID_NAME) final private OrgOrPerson otherSubscriber;

    @Prop(desc = "Other claim-related identifications", edi = "REF", objType = ObjType.REFERENCE)
    private List<Reference> otherClaimRelatedIds;

    @Prop(isDerived=true, desc = "The earliest service date from service lines")
    private LocalDate serviceDateFrom;
    @Prop(isDerived=true, desc = "The latest service date from service lines")
    private LocalDate serviceDateTo;
    @Prop(dateType = DateType.STATEMENT_PERIOD_START) private LocalDate statementDateFrom;
    @Prop(dateType = DateType.STATEMENT_PERIOD_END) private LocalDate statementDateTo;
    @Prop(dateType = DateType.EXPIRATION) private LocalDate coverageExpirationDate;
    @Prop(dateType = DateType.RECEIVED) private LocalDate claimReceivedDate;

    @Prop(amtType = AmountType.COVERAGE_AMOUNT,
            desc = "Coverage amount from the list of supplemental amounts")
    private BigDecimal coverageAmount;
    @Prop(desc = "Supplemental claim/payment amounts, such as coverage amount, discount amount, etc.",
            edi = "AMT", objType = ObjType.AMOUNT)
    final private List<Amount> supplementalAmts;
    @Prop(desc = "Supplemental claim/payment quantities", edi = "QTY", objType = ObjType.QUANTITY)
    final private List<Quantity> supplementalQties;

    @Prop(desc = "Service payment information", loop = {"835:2110", "837:2400"}, objType = ObjType.PAYMENT_LINE_CSV)
    private List<PaymentLineCsv> lines;


    /**
     * payment.transaction() is dereferenced without a check, so a Payment whose transaction()
     * returns null fails here; only fileInfo() is null-checked.
     */
    public PaymentCsv(Payment payment) {
        // Without file info, fileName is left null instead of failing.
        if (payment.transaction().fileInfo() != null)
            this.fileName = payment.transaction().fileInfo().name();

        this.transactionControlNumber = payment.transaction().controlNumber();

        this.payerControlNumber = payment.payerControlNumber();

        this.claimStatus = payment.claimStatus();
        this.chargeAmount = payment.chargeAmount();
        this.paymentAmount = payment.paymentAmount();
        this.patientResponsibilityAmount = payment.patientResponsibilityAmount();

        this.claimFilingIndicatorCode = payment.claimFilingIndicatorCode();
        this.patientControlNumber = payment.patientControlNumber();
        // Most code entities are reduced to plain code strings, but facility keeps the whole
        // CodeEntity, prepared as a facility type.
        this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(payment.frequencyCode());
        this.facility = CsvUtils.prepCodeEnt(payment.facilityCode(), PrimaryCodeType.FACILITY_TYPE);
        this.drgCode = CsvUtils.codeFromCodeEnt(payment.drg());
        this.drgWeight = payment.drgWeight();
        this.dischargeFraction = payment.dischargeFraction();

        // These BPR values come from payment.transaction() rather than from the claim, so claims
        // that share a transaction carry the same values.
        this.totalPaymentAmount = payment.transaction().totalPaymentAmount();
        this.creditOrDebitFlagCode = payment.transaction().creditOrDebitFlagCode();
        this.paymentMethodType = payment.transaction().paymentMethodType();
        this.receiverAccountNumber = payment.transaction().receiverAccountNumber();
        this.paymentDate = payment.transaction().paymentDate();

        this.checkOrEftTraceNumber = payment.transaction().checkOrEftTraceNumber();
        this.payerEin = payment.transaction().payerIdentifier();

        this.productionDate = payment.transaction().productionDate();

        // Each party goes to prepOrgOrPerson with an entity role; correctedPayer reuses the PAYER
        // role, so it differs from payer only in the field it is stored in.
        this.payer = CsvUtils.prepOrgOrPerson(payment.payer(), EntityRole.PAYER);
        this.payee = CsvUtils.prepOrgOrPerson(payment.payee(), EntityRole.PAYEE);

        this.serviceProvider = CsvUtils.prepOrgOrPerson(payment.serviceProvider(), EntityRole.RENDERING);
        this.crossoverCarrier = CsvUtils.prepOrgOrPerson(payment.crossoverCarrier(), EntityRole.CROSSOVER_CARRIER);
        this.correctedPayer = CsvUtils.prepOrgOrPerson(payment.correctedPayer(), EntityRole.PAYER);
        this.otherSubscriber = CsvUtils.prepOrgOrPerson(payment.otherSubscriber(), EntityRole.OTHER_SUBSCRIBER);

        // Patient and subscriber arrive wrapped in PatientSubscriber, so they go through
        // prepOptionalPatSub instead, which unwraps the person or substitutes an empty one.
        this.patient = prepOptionalPatSub(payment.patient(), EntityRole.PATIENT);
        this.subscriber = prepOptionalPatSub(payment.subscriber(), EntityRole.SUBSCRIBER);
        this.correctedPatient = CsvUtils.prepOrgOrPerson(payment.correctedInsured(), EntityRole.CORRECTED_INSURED);

        // Produces one PaymentLineCsv per ServiceLine in list order; prepLines handles the null
        // and empty cases.
        this.lines = prepLines(payment.lines());

        otherClaimRelatedIds = CsvUtils.prepReferenceList(payment.otherClaimRelatedIds());

        // The service date range is read as Payment already computes it; no minimum or maximum
        // over lines is taken here.
        this.serviceDateFrom = payment.serviceDateFrom();
        this.serviceDateTo = payment.serviceDateTo();
        this.statementDateFrom = payment.statementDateFrom();
        this.statementDateTo = payment.statementDateTo();
        this.coverageExpirationDate = payment.coverageExpirationDate();
        this.claimReceivedDate = payment.claimReceivedDate();
        // Coverage amount and total adjustment amount come from Payment getters, not from summing
        // fields of this object.
        this.coverageAmount = payment.getCoverageAmount();

        this.supplementalAmts = CsvUtils.prepList(payment.supplementalAmounts(), new Amount());
        this.supplementalQties = CsvUtils.prepList(payment.supplementalQuantities(), new Quantity());
        this.totalAdjAmount = payment.getTotalAdjustmentAmount();
        this.adjs = CsvUtils.prepList(payment.adjustments(), new Adjustment());
    }

    /**
     * Runs the full constructor on an empty Payment, so a blank instance passes through the same
     * field preparation as a real one.
     */
    public PaymentCsv() {
        this(new Payment());
    }

    /**
     * For two service lines this returns a two-element ArrayList; for null or an empty list it
     * returns whatever CsvUtils.prepList gives for a null list and a blank PaymentLineCsv, not an
     * empty list.
     */
    private List<PaymentLineCsv> prepLines(List<ServiceLine> serviceLines) {
        List<PaymentLineCsv> lines;
        if (serviceLines != null && !serviceLines.isEmpty()) {
            lines = new ArrayList<>();
            for (ServiceLine serviceLine: serviceLines) {
                final PaymentLineCsv lineCsv = new PaymentLineCsv(serviceLine);
                lines.add(lineCsv);
            }
        }
        else
            lines = CsvUtils.prepList(null, new PaymentLineCsv());

        return lines;
    }

    // Falls back to an empty person so that the columns are still present
    private OrgOrPerson prepOptionalPatSub(PatientSubscriber patientSubscriber, EntityRole entityRole) {
        // Uses the person only when both the wrapper and its person() are non-null; a
        // PatientSubscriber whose person() is null still yields a new empty OrgOrPerson.
        final OrgOrPerson person;
        if (patientSubscriber != null && patientSubscriber.person() != null)
            person = patientSubscriber.person();
        else person = new OrgOrPerson();

        return person;
    }
}
