/*
 * Represents one claim payment built from a CLP segment and the segments nested under it, using
 * the shared EdiObjectMapper to fill fields from segment elements. populateFromSegInitial must run
 * first: it maps the CLP segment, attaches the parser's current transaction with its sender and
 * receiver as payer and payee, and caches the key segment. populateFromSeg then takes each later
 * segment that this cached segment parents and files it by the type of its entity.
 * prepForPersistence and updateDerived compute normalized codes, date ranges, adjustment totals
 * and search words, while prepForApi trims codes and drops transaction sender and receiver.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.csv.PaymentCsv;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.Amount;
import hdi.model.ClaimOrPayment;
import hdi.model.ObjectType;
import hdi.model.PlaceOfServiceType;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.ServiceLine;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

@Slf4j
@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EdiObj(loop = "2100", seg = "CLP", jsonExample="835/835-all-fields", interactiveExample = "payments/comprehensive/")
public class Payment extends ClaimOrPayment {

    public static EdiObjectMapper<Payment> mapper = new EdiObjectMapper<>();
    
    // key segment info
    @ToString.Exclude
    @Transient @JsonIgnore private EdiSeg seg;

    /**
     * The raw CLP02 code, kept paired with claimStatus by setClaimStatusCode, or back-filled from
     * claimStatus in updateDerived.
     */
    @Prop(edi = "CLP02")
    private String claimStatusCode;

    @Prop(edi = "CLP02", 
            desc = "Claim status code translated to a string constant (enum), such as PRIMARY,SECONDARY")
    private ClaimStatus claimStatus;

    @Prop(masterClass = PaymentCsv.class)
    private BigDecimal patientResponsibilityAmount;

    @Prop(masterClass = PaymentCsv.class)
    private String claimFilingIndicatorCode;
    
    // set via setter for claimFilingIndicatorCode
    @Prop(edi = "CLP06", 
            desc = "Claim filing indicator code translated to a string constant (enum), such as PPO, HMO")
    private InsurancePlanType insurancePlanType;
    
    /**
     * The only field of this class in equals and hashCode, on top of the superclass's fields, so
     * two payments with the same payer control number compare by inherited state alone.
     */
    @EqualsAndHashCode.Include
    @EdiElt("payer_claim_control_number") 
    @Prop(masterClass = PaymentCsv.class)
    private String payerControlNumber; 

    @Prop(edi = "CLP11", 
            desc = "Diagnosis-related group code. Institutional claims only.", 
            objType = ObjType.CODE)
    private CodeEntity drg;

    @Prop(masterClass = PaymentCsv.class)
    private BigDecimal drgWeight;
    @Prop(masterClass = PaymentCsv.class)
    private BigDecimal dischargeFraction;

    @Prop(masterClass = PaymentCsv.class)
    private List<Reference> otherClaimRelatedIds;

    @Prop(masterClass = PaymentCsv.class, fieldName = "supplementalAmts")
    private List<Amount> supplementalAmounts;
    @Prop(masterClass = PaymentCsv.class, fieldName = "supplementalQties")
    private List<Quantity> supplementalQuantities;

    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class)
    private OrgOrPerson payer;
    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class)
    private OrgOrPerson payee;
    
    @EdiElt.Exclude @Prop(edi = "MOA", objType = ObjType.OUTPATIENT_ADJUDICATION)
    private OutpatientAdjudication outpatientAdjudication;
    
    @EdiElt.Exclude @Prop(edi = "MIA", objType = ObjType.INPATIENT_ADJUDICATION)
    private InpatientAdjudication inpatientAdjudication;

    @EdiElt.Exclude @Prop(desc="Claim adjustments", edi = "CAS", objType = ObjType.ADJUSTMENT)
    private List<Adjustment> adjustments;

    @Prop(masterClass = PaymentCsv.class)
    private LocalDate coverageExpirationDate;
    @Prop(masterClass = PaymentCsv.class)
    private LocalDate claimReceivedDate;

    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class)
    private OrgOrPerson serviceProvider;
    
    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class)
    private OrgOrPerson crossoverCarrier;
    
    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class)
    private OrgOrPerson correctedPayer;
    
    @EdiElt.Exclude @Prop(masterClass = PaymentCsv.class, fieldName = "correctedPatient")
    private OrgOrPerson correctedInsured;

    @EdiElt.Exclude @Prop(objType = ObjType.CONTACT_INFO)
    private List<ContactInfo> claimContacts;

    /**
     * Recomputed by updateDerived, so a value set through the setter lasts only until the next
     * updateDerived call.
     */
    @JsonIgnore @Setter private BigDecimal adjustmentAmount;
    /**
     * Rebuilt by updateDerived from prepSearchWords.
     */
    @JsonIgnore private Set<String> searchWords;

    /**
     * Starts with a blank transaction typed PAYMENT, so transaction is never null on a new
     * instance.
     */
    public Payment() {
        objectType = ObjectType.PAYMENT;
        transaction = new EdiTransaction();
        transaction.transactionType(TransactionType.PAYMENT);
    }
    
    /**
     * Each call also recomputes insurancePlanType, so the code and its enum never drift apart.
     */
    public void claimFilingIndicatorCode(String claimFilingIndicatorCode) {
        this.claimFilingIndicatorCode = claimFilingIndicatorCode;
        insurancePlanType = InsurancePlanType.fromEdi(claimFilingIndicatorCode);
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // CLP
        mapper.populate(this, seg);
        // Replaces the constructor's transaction; if results or its current transaction is null,
        // this blank one stays and payer and payee are left as they were.
        transaction = new EdiTransaction();

        // the transaction information
        if (results != null && results.curTransaction() != null) {
            transaction = new EdiTransaction(results.curTransaction());
            
            payer = transaction.sender();
            payee = transaction.receiver();
        }

        // cache key segment info for later use
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }
    
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Segments whose parent is not this payment's CLP are ignored, which keeps data from
        // another claim out of this one.
        if (this.seg.isParentOf(seg)) {
            if (seg.isInType(SegmentType.DTM)) {
                // Claim received date, ...
                mapper.populate(this, seg);
            } else if (seg.entity() instanceof Reference reference) {
                // References are routed by a case-insensitive segment-name prefix; a reference
                // whose name matches neither prefix is dropped.
                if (StringUtils.startsWithIgnoreCase(seg.name(),
                        "other_claim_related_id")) {
                    if (otherClaimRelatedIds == null)
                        otherClaimRelatedIds = new ArrayList<>();
                    otherClaimRelatedIds.add(reference);
                }

                if (StringUtils.startsWithIgnoreCase(seg.name(),
                        "rendering_provider_id")) {
                    // Creates a rendering provider only to hold IDs; a later segment with the
                    // RENDERING role replaces serviceProvider wholesale and discards the IDs
                    // gathered here.
                    if (serviceProvider == null) {
                        serviceProvider = new OrgOrPerson();
                        serviceProvider.entityRole(EntityRole.RENDERING);
                    }
                    
                    if (serviceProvider.additionalIds() == null)
                        serviceProvider.additionalIds(new ArrayList<>());
                    
                    serviceProvider.additionalIds().add(reference);
                }
            } else if (seg.entity() instanceof OrgOrPerson person) {
                // Switching on a null role throws NullPointerException; roles not listed are
                // ignored.
                switch (person.entityRole()) {
                    // Patient and subscriber are overwritten by a repeat segment, while other
                    // subscribers accumulate.
                    case PATIENT ->
                            patient = new PatientSubscriber().person(person);
                    case INSURED_SUBSCRIBER ->
                            subscriber = new PatientSubscriber().person(person);
                    case OTHER_SUBSCRIBER ->
                            otherSubscribers = CollectionUtils.addWithInit(otherSubscribers,
                                    new PatientSubscriber().person(person));
                    case RENDERING -> serviceProvider = person;
                    case CROSSOVER_CARRIER -> crossoverCarrier = person;
                    // The PAYER role fills correctedPayer; payer itself comes only from the
                    // transaction sender.
                    case PAYER -> correctedPayer = person;
                    case CORRECTED_INSURED -> correctedInsured = person;
                    default -> {}
                }
            } else if (seg.entity() instanceof ContactInfo contact) {
                claimContacts = CollectionUtils.addWithInit(claimContacts, contact);
            } else if (seg.entity() instanceof ServiceLine line) {
                // Passes updateFacilityCodeSubType to the segment as its code-entity consumer, so
                // revenue or DRG codes seen on the line can reclassify the claim's facility code.
                seg.codeEntityConsumer(this::updateFacilityCodeSubType);
                
                addLine(line);
            } else if (seg.entity() instanceof OutpatientAdjudication moa) {
                outpatientAdjudication = moa;
            } else if (seg.entity() instanceof InpatientAdjudication mia) {
                inpatientAdjudication = mia;
            }else if (seg.entity() instanceof GroupedAdjustments groupedAdjs) {
                // Each adjustment group is flattened into one claim-level list.
                if (adjustments == null)
                    adjustments = new ArrayList<>();
                adjustments.addAll(groupedAdjs.adjustments());
            } else if (seg.entity() instanceof Amount amt && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalAmounts = CollectionUtils.addWithInit(supplementalAmounts, amt);
            } else if (seg.entity() instanceof Quantity qty && StringUtils.containsIgnoreCase(seg.name(), "supplemental")) {
                supplementalQuantities = CollectionUtils.addWithInit(supplementalQuantities, qty);
            }
        }
    }
    
    /**
     * When a facility code exists and the given code is a revenue code or DRG, the facility code
     * is marked as a facility type and the place of service is derived from it as institutional;
     * with no facility code nothing changes.
     */
    private void updateFacilityCodeSubType(CodeEntity codeEntity) {
        if (facilityCode != null && 
                (codeEntity.subType() == UbCodeType.REVENUE_CODE || codeEntity.subType() == UbCodeType.DRG)) {
            facilityCode.subType(UbCodeType.FACILITY_TYPE);
            placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.INST, facilityCode.code());
        }
    }

    @Override
    public PatientSubscriber subscriber() {
        // Falls back to the patient when no separate insured subscriber was parsed.
        return subscriber != null ? subscriber : patient;
    }

    /**
     * Returns the person of the first other subscriber, or null when there are none.
     */
    public OrgOrPerson otherSubscriber() {
        if (otherSubscribers() != null && !otherSubscribers().isEmpty()) {
            return otherSubscribers.get(0).person();
        }
        
        return null;
    }
    
    @EdiElt("claim_status_code")
    public void setClaimStatusCode(String claimStatusCode) {
        this.claimStatusCode = claimStatusCode;
        claimStatus = ClaimStatus.fromEdi(claimStatusCode);
    }
    
    @EdiElt("drg_code")
    public void setDrgCode(String drgCode) {
        drg = new CodeEntity(PrimaryCodeType.DRG, UbCodeType.DRG, drgCode);
        updateFacilityCodeSubType(drg);
    }
    
    /**
     * Payment-level codes come first, followed by each service line's codes in line order.
     */
    public List<CodeEntity> allCodeEntities() {
        // payment level
        List<CodeEntity> allCodeEntities = new ArrayList<>(allPaymentLevelCodeEntities());
        
        // service lines
        for (ServiceLine l : lines)
            allCodeEntities.addAll(l.allCodeEntities());
        
        return allCodeEntities;
    }

    private List<CodeEntity> allPaymentLevelCodeEntities() {
        // Collects in a fixed order: facility, frequency, each adjustment reason, DRG, then
        // outpatient remarks.
        List<CodeEntity> allCodeEntities = new ArrayList<>();

        CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
        CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
        
        if (adjustments != null) {
            for (Adjustment adj : adjustments)
                CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
        }
        
        if (drg != null)
            allCodeEntities.add(drg);
        
        if (outpatientAdjudication != null)
            allCodeEntities.addAll(outpatientAdjudication.remarks());
        
        return allCodeEntities;
    }
    
    /**
     * The id is generated before trimming; sender and receiver are cleared only on the transaction
     * object this payment holds.
     */
    @Override
    public void prepForApi() {
        generateId();
        trimCodeEntities();
        
        prepLineDiagsForApi();
        // don't send the EDI transaction information
        transaction.sender(null);
        transaction.receiver(null);
    }
    
    public void trimCodeEntities() {
        allCodeEntities().forEach(CodeEntity::trimNiceToHave);
    }
    
    @JsonIgnore
    public Reference getReference(ReferenceType type) {
        if (otherClaimRelatedIds != null && !otherClaimRelatedIds.isEmpty()) {
            for (Reference reference : otherClaimRelatedIds) {
                if (reference.type() == type)
                    return reference;
            }
        }
        
        return null;
    }

    @Override
    protected Set<String> prepSearchWords() {
        // Extends the superclass's tokens with status, plan type, parties, check or EFT trace
        // number, payer identifier and related IDs, then tokenizes the whole set once at the end.
        Set<String> tokens = super.prepSearchWords();

        tokens.add(payerControlNumber);
        
        if (claimStatus != null) {
            tokens.add(claimStatus.name());
            tokens.add(claimStatus.desc());
        }

        tokens.add(claimStatusCode);
        
        if (insurancePlanType != null) {
            tokens.add(insurancePlanType.name());
            tokens.add(insurancePlanType.desc());
        }

        SearchWordsUtils.prepPersonSearchWords(tokens, payer);
        SearchWordsUtils.prepPersonSearchWords(tokens, payee);
        SearchWordsUtils.prepPersonSearchWords(tokens, correctedInsured);
        SearchWordsUtils.prepPersonSearchWords(tokens, correctedPayer);
        
        tokens.add(transaction.checkOrEftTraceNumber());
        tokens.add(transaction.payerIdentifier());

        if (otherClaimRelatedIds != null) {
            for (Reference ref : otherClaimRelatedIds)
                tokens.add(ref.identification());
        }

        tokens = SearchWordsUtils.tokenizeTextFields(tokens);

        return tokens;

    }

    @Override
    public void prepForPersistence() {
        super.prepForPersistence();
        updateDerived();
    }

    /**
     * Fills the claim status code from the enum when only the enum is set, before building search
     * words so the code is among them; search words come last because they read fields derived
     * earlier.
     */
    public void updateDerived() {
        prepNormalizedCodeEnts(allCodeEntities());
        
        populateEarliestAndLatestDates();
        preparePeriods();

        if (claimStatus != null && claimStatusCode == null)
            claimStatusCode = claimStatus.ediValue();
        
        adjustmentAmount = getTotalAdjustmentAmount();
        
        searchWords = prepSearchWords();
    }

    @Override
    public void populateEarliestAndLatestDates() {
        if (transaction.paymentDate() != null) {
            // assume from/to dates are same as payment date
            populateServiceDatesRange();
            dateFrom = transaction.paymentDate();
            dateTo = transaction.paymentDate();
        } else {
            super.populateEarliestAndLatestDates();
        }
    }
    
    @JsonIgnore
    public BigDecimal getTotalAdjustmentAmount() {
        // claim-level adjustments
        BigDecimal totalAdjustmentAmount = getTotalClaimAdjustmentAmount();
        
        // service-line adjustments
        for (ServiceLine line : lines) {
            totalAdjustmentAmount = totalAdjustmentAmount.add(line.getTotalAdjustmentAmount());
        }
        
        return totalAdjustmentAmount;
    }

    @Override
    @JsonIgnore
    public BigDecimal getTotalClaimAdjustmentAmount() {
        // Adjustments without an amount count as zero through amountOrZero, so the result is 0
        // when there are none.
        BigDecimal totalAdjustmentAmount = BigDecimal.ZERO;

        if (adjustments != null) {
            // claim-level adjustments
            for (Adjustment adjustment : adjustments) {
                totalAdjustmentAmount = totalAdjustmentAmount.add(adjustment.amountOrZero());
            }
        }

        return totalAdjustmentAmount;
    }
    
    @JsonIgnore
    public BigDecimal getCoverageAmount() {
        // Looks up the coverage amount among supplemental amounts by type.
        return Amount.findAmountByType(supplementalAmounts, AmountType.COVERAGE_AMOUNT);
    }

    /**
     * This accessor and those below return the live list when present, or an immutable empty list,
     * so adding to a result that was empty throws.
     */
    @Override
    public List<Adjustment> adjustments() {
        return adjustments == null ? List.of() : adjustments;
    }
    
    public List<CodeEntity> remarks() {
        if (outpatientAdjudication != null && outpatientAdjudication.remarks() != null)
            return outpatientAdjudication.remarks();
        return List.of();
    }

    public List<Reference> otherClaimRelatedIds() {
        return otherClaimRelatedIds == null ? List.of() : otherClaimRelatedIds;
    }

    public List<Amount> supplementalAmounts() {
        return supplementalAmounts == null ? List.of() : supplementalAmounts;
    }

    public List<Quantity> supplementalQuantities() {
        return supplementalQuantities == null ? List.of() : supplementalQuantities;
    }

    public List<ContactInfo> claimContacts() {
        return claimContacts == null ? List.of() : claimContacts;
    }
}
