/*
 * Models the claim-level part of an 837 claim and builds it while segments are parsed.
 * populateFromSegInitial runs first with the CLM segment. It fills the CLM fields through the
 * shared mapper, creates a ClaimTransaction linked back to this claim, and takes the billing
 * provider, subscriber and patient from the current transaction's entities. populateFromSeg then
 * receives each later segment. It compares that segment against the stored CLM segment, so it
 * needs the initial call to have run. Direct children are mapped onto fields or sorted into
 * attachments, providers, teeth, service dates and code lists, while service lines are accepted at
 * any depth. prepForPersistence moves the normalized codes into the claim transaction and builds
 * search words; prepForApi trims the object for output.
 */
package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.Attachment;
import hdi.model.ClaimOrPayment;
import hdi.model.DateTimePeriod;
import hdi.model.ObjectType;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Claim-level information of an 837 transaction (loop 2300, CLM segment).
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@Accessors(chain = true, fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Slf4j
@EdiObj(loop = "2300", seg = "CLM", jsonExample = {
      "837P:837/837P-all-fields",
      "837I:837/837I-all-fields",
      "837D:837/837D-all-fields" },
      interactiveExample = {
            "837P:claims/comprehensive/",
            "837I:claims/institutional-837i/all-fields/"
      })
public class Claim extends ClaimOrPayment implements ProviderHolder {
    // A single static mapper shared by every claim; both populate methods use it to fill this
    // class's annotated fields from a segment.
    public static EdiObjectMapper<Claim> mapper = new EdiObjectMapper<>();

    // Holds a copy of the CLM segment's key information, made at the end of
    // populateFromSegInitial. populateFromSeg uses it to tell direct children from deeper
    // descendants.
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private EdiSeg seg;

    // Besides the superclass fields, this is the only field used by equals and hashCode. It is set
    // by the two factory methods, or taken from the current transaction during parsing.
    @Schema(example = "PROF")
    @JsonIgnore
    @EqualsAndHashCode.Include
    private TransactionType transactionType;

    // createProfClaim sets this to "Y"; createInstClaim leaves it unset.
    @EdiElt(seg = "CLM", pos = 6, tran = {TransactionType.PROF, TransactionType.DENTAL}, isRequired = true)
    private String providerSignatureIndicator;

    @EdiElt(seg = "CLM", pos = 7, isRequired = true)
    private String assignmentParticipationCode;

    @EdiElt(seg = "CLM", pos = 8, isRequired = true)
    private String assignmentCertificationIndicator;

    @EdiElt(seg = "CLM", pos = 9, isRequired = true)
    private String releaseOfInformationCode;

    @EdiElt(seg = "CLM", pos = 12, tran = {TransactionType.PROF, TransactionType.DENTAL})
    private String specialProgramCode;

    @EdiElt(seg = "CLM", pos = 20)
    private String delayReasonCode;

    /**
     * Defaults to the patient control number when not set.
     */
    @JsonIgnore
    private String sourceClaimId;

    @EdiElt.Exclude
    private String sourceClaimVersionId;

    @EdiElt.Exclude
    private LocalDate paidDate;


    // Filled from the SPECIAL_PAYMENT_REFERENCE_NUMBER reference type even though the field is
    // named differently, so look it up by the reference type.
    @Prop(refType = ReferenceType.SPECIAL_PAYMENT_REFERENCE_NUMBER)
    private String serviceAuthorizationExceptionCode;

    @Prop(refType = ReferenceType.REFERRAL_NUMBER)
    private String referralNumber;

    @Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER)
    @EdiElt("prior_authorization")
    private String priorAuthorizationNumber;

    @EdiElt("claim_original_reference_number")
      @Prop(refType = ReferenceType.ORIGINAL_REFERENCE_NUMBER)
    private String originalReferenceNumber;

    @Prop(refType = ReferenceType.REPRICED_REFERENCE_NUMBER)
    private String repricedReferenceNumber;
    @Prop(refType = ReferenceType.ADJUSTED_REPRICED_REFERENCE_NUMBER)
    private String adjustedRepricedReferenceNumber;

    // Mapped from the CLAIM_NUMBER reference type and also added to the search words.
    @Prop(refType = ReferenceType.CLAIM_NUMBER)
    private String clearinghouseTraceNumber;

    // Filled from the LOCATION_NUMBER reference type for institutional claims; its element name
    // refers to the auto accident state.
    @Prop(refType = ReferenceType.LOCATION_NUMBER, tran = TransactionType.INST)
    @EdiElt("auto_accident_state_or_province")
    private String accidentState;           // state where auto accident occurred

    @Prop(refType = ReferenceType.MEDICAL_RECORD_NUMBER)
    private String medicalRecordNumber;

    @Prop(refType = ReferenceType.PPO_APPROVAL_NUMBER, tran = TransactionType.INST)
    private String peerReviewAuthorizationNumber;

    @Prop(refType = ReferenceType.PROJECT_CODE, tran = {TransactionType.INST, TransactionType.PROF, TransactionType.DENTAL})
    private String demonstrationProjectIdentifier;

    // These professional dates are matched by date type when populateFromSeg passes a child DTP
    // segment to the mapper.
    @Prop(tran = TransactionType.PROF, dateType = DateType.ONSET_OF_CURRENT_ILLNESS)
    private LocalDate onsetOfCurrentIllnessOrInjuryDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.INITIAL_TREATMENT)
    private LocalDate initialTreatmentDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_SEEN)
    private LocalDate lastSeenDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.ACUTE_MANIFESTATION)
    private LocalDate acuteManifestationDate;

    @Prop(tran = {TransactionType.PROF, TransactionType.DENTAL}, dateType = DateType.ACCIDENT)
    private LocalDate accidentDate;

    @Prop(tran = TransactionType.DENTAL, dateType = DateType.APPLIANCE_PLACEMENT)
    private LocalDate orthodonticBandingDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_MENSTRUAL_PERIOD)
    private LocalDate lastMenstrualPeriodDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.LAST_X_RAY)
    private LocalDate lastXRayDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.PRESCRIPTION, desc="Hearing and vision prescription date")
    private LocalDate prescriptionDate;

    @EdiElt("disability_date")
    @Prop(dateType = DateType.DISABILITY_FROM_TO, relatedFieldName = "disabilityDateTo", tran=TransactionType.PROF)     // start of the range; the end goes into disabilityDateTo
    private LocalDate disabilityDateFrom;

    // Its own DISABILITY_END date type can fill it, in addition to being the related end of the
    // disabilityDateFrom range.
    @Prop(dateType = DateType.DISABILITY_END, tran=TransactionType.PROF)
    private LocalDate disabilityDateTo;

    @Prop(dateType = DateType.LAST_DAY_WORKED, tran = TransactionType.PROF)
    private LocalDate lastWorkedDate;

    @EdiElt("work_return_date")
    @Prop(dateType = DateType.RETURN_TO_WORK, tran = TransactionType.PROF)
    private LocalDate authorizedReturnToWorkDate;

    // This professional admission date and the institutional admissionDateAndHour are combined by
    // admissionDateOrDateTime.
    @Prop(tran = TransactionType.PROF, dateType = DateType.ADMISSION, desc="Admission date for ambulance claims")
    private LocalDate admissionDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.DISCHARGE)
    private LocalDate dischargeDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.ASSUMED_CARE)
    private LocalDate assumedCareDate;

    @Prop(tran = TransactionType.PROF, dateType = DateType.RELINQUISHED_CARE)
    private LocalDate relinquishedCareDate;

    @Prop(dateType = DateType.FIRST_VISIT_OR_CONSULTATION, tran = TransactionType.PROF)
    private LocalDate propertyCasualtyFirstContactDate;

    @Prop(tran = TransactionType.INST, dateType = DateType.ADMISSION)
    private LocalDateTime admissionDateAndHour;

    @EdiElt("discharge_time")
    @Schema(type = "String", format = "date-time")
    @Prop(tran = TransactionType.INST, dateType = DateType.DISCHARGE)
    private LocalTime dischargeTime;

    @Prop(dateType = DateType.RECEIVED, tran = {TransactionType.PROF, TransactionType.DENTAL})
    private LocalDate repricerReceivedDate;

    // Set in populateFromSeg from a child segment's entity, not by the mapper; a later
    // OrthodonticInfo replaces an earlier one.
    @EdiElt.Exclude
    @Prop(tran = TransactionType.DENTAL, objType = ObjType.ORTHODONTIC_INFO)
    private OrthodonticInfo orthodonticInfo;

    // Appended in populateFromSeg, one entry per child ToothStatus entity, in segment order; stays
    // null until the first one arrives.
    @EdiElt.Exclude
    @Prop(tran = TransactionType.DENTAL, objType = ObjType.TOOTH_STATUS)
    private List<ToothStatus> toothStatuses;


    // these next 3 are part of CL1 and only inst
    @Prop(edi = "CL101", tran = TransactionType.INST)
    @EdiElt("admission_type_code")
    private String admissionTypeCode;

    @EdiElt("admission_source_code")
    @Prop(edi = "CL102", tran = TransactionType.INST)
    private String admissionSourceCode;

    // createInstClaim sets this, and it is also added to the search words.
    @EdiElt("patient_status_code")
    @Prop(edi = "CL103", tran = TransactionType.INST, isRequired = true)
    private String patientStatusCode;

    // Filled when a child AMT segment with the patient-responsibility amount type is mapped.
    @Prop(tran = TransactionType.INST, amtType = AmountType.PATIENT_RESP)
    private BigDecimal patientResponsibilityAmount;

    @Prop(refType = ReferenceType.PREDETERMINATION_OF_BENEFITS_NUMBER, tran = TransactionType.DENTAL)
    private String predeterminationOfBenefitsIdentifier;

    // Appended by addFixedFormatRecord, the K3 position 1 target; entries stay in arrival order.
    @EdiElt.Exclude
    @Prop(edi = "K301", objType = ObjType.STRING)
    private List<String> fixedFormatRecords;

    // The claimNote(String) method below replaces the generated setter and appends each note on a
    // new line instead of overwriting.
    @Prop(edi = "NTE02", desc="Free-form comments or instructions. All note segments are concatenated together into this field.")
    private String claimNote;

    @EdiElt("billing_note_text")
    @Prop(edi = "NTE02 *ADD", tran = TransactionType.INST)
    private String billingNote;

    // Set by populateBillingProviderPatient during parsing, and by prepForApi from the claim
    // transaction when loaded from the DB; it is excluded from persistence because the claim
    // transaction holds it.
    @Transient
    @EdiElt.Exclude
    @Prop(edi = "NM1", entityRole = EntityRole.BILLING_PROVIDER, objType = ObjType.PROVIDER)
    private OrgOrPerson billingProvider;

    // Created lazily by addProvider as an insertion-ordered set; copyProvsFromClaimTran rebuilds
    // it without the billing provider.
    @Transient
    @EdiElt.Exclude
    @Prop(objType = ObjType.PROVIDER, desc = "Providers for this claim, except for the billing provider")
    private Set<OrgOrPerson> providers;

    /**
     * Diagnoses from the claim-level HI segments.
     */
    @Prop(desc = "Diagnosis codes", edi = "HI",
            tran={TransactionType.INST, TransactionType.PROF}, objType = ObjType.INST_DIAGNOSIS,
            isRequired = true)
    private List<CodeEntity> diags;


    // A single value: addCodeEntity replaces it with each DRG code, so the last one wins.
    @EdiElt.Exclude
    @Prop(edi = "HI", tran = TransactionType.INST, objType = ObjType.CODE, ubType = UbCodeType.DRG)
    private CodeEntity drg;


    // addCodeEntity keeps only ICD_10_PCS, ICD_10_PCS_PRINCIPAL and HCPCS_PRINCIPAL codes here;
    // other procedure types are not stored at claim level.
    @Prop(tran = {TransactionType.INST, TransactionType.PROF},
            edi = "HI",
            desc = {"837I:Claim-level procedures", "837P:Anesthesia-related procedures"},
            objType = ObjType.PROCEDURE_WITH_DATE)
    private List<CodeEntity> procs;

    // This list and the next three are filled by addCodeEntity, which matches the code's
    // UbCodeType subtype.
    @Prop(tran = TransactionType.INST, objType = ObjType.OCCURRENCE_SPAN, ubType = UbCodeType.OCCURRENCE_SPAN)
    private List<CodeEntity> occurrenceSpans;

    @Prop(tran = TransactionType.INST, objType = ObjType.OCCURRENCE, ubType = UbCodeType.OCCURRENCE)
    private List<CodeEntity> occurrences;

    @Prop(tran = TransactionType.INST, objType = ObjType.CODE_AND_AMOUNT, ubType = UbCodeType.VALUE)
    private List<CodeEntity> valueInfos;

    @Prop(objType = ObjType.CONDITION, ubType = UbCodeType.CONDITION, tran = {TransactionType.INST, TransactionType.PROF})
    private List<CodeEntity> conditions;

    // Appended in populateFromSeg from each child Attachment entity.
    @Prop(edi = "PWK", objType = ObjType.ATTACHMENT, tran = {TransactionType.INST, TransactionType.PROF, TransactionType.DENTAL})
    private List<Attachment> attachments;

    // Recomputed in prepForPersistence as the number of lines, or 0 when lines is null.
    @EdiElt.Exclude
    @JsonIgnore
    private int lineCount;

    @JsonIgnore
    private LocalDateTime checkTimestamp;

    // Created in populateFromSegInitial. id, prepForPersistence, prepForApi and
    // findRenderingOrAttending all dereference it, so they expect it to be set.
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private ClaimTransaction claimTransaction;

    @JsonIgnore
    private Set<String> tags;

    /**
     * Tokens used for searching
     */
    @JsonIgnore
    private Set<String> searchWords;

    /**
     * @return the source claim id, or the patient control number if none is set
     */
    public String sourceClaimId() {
        // Replaces the generated getter. It falls back without storing the value: a null field
        // with patient control number "A" returns "A" but leaves the field null until
        // prepSourceClaimId runs.
        if (sourceClaimId != null) {
            return sourceClaimId;
        }
        return patientControlNumber;
    }

    @Override
    public String id() {
        // The claim has no identifier of its own here; it reports its claim transaction's id.
        return claimTransaction().id();
    }

    public Claim() {
        // Tags every claim, whether parsed or built by a factory, with the CLAIM object type
        // inherited from the base class.
        objectType = ObjectType.CLAIM;
    }

    // Builds a professional claim without parsing, using a place-of-service facility code,
    // frequency code "1" and the "Y", "A", "Y", "Y" indicators. No claim transaction is created
    // here.
    public static Claim createProfClaim(String pcn, BigDecimal chargeAmt, String placeOfServiceCode) {
        Claim claim = new Claim();
        claim.patientControlNumber(pcn)
                .chargeAmount(chargeAmt);
        claim.transactionType(TransactionType.PROF);
        claim.facilityCode(new CodeEntity(UbCodeType.PLACE_OF_SERVICE, placeOfServiceCode));
        claim.frequencyCode(new CodeEntity(UbCodeType.FREQUENCY_CODE, "1"));
        claim.providerSignatureIndicator("Y").assignmentParticipationCode("A").assignmentCertificationIndicator("Y").releaseOfInformationCode("Y");
        return claim;
    }

    // Unlike createProfClaim, this uses a facility-type code and no provider signature indicator.
    // It also stores the statement period as the service dates and sets the patient status code.
    public static Claim createInstClaim(String pcn, BigDecimal chargeAmt, String facilityCode, String patientStatusCode, LocalDate statementDateFrom, LocalDate statementDateTo) {
        Claim claim = new Claim();
        claim.patientControlNumber(pcn)
                .chargeAmount(chargeAmt);
        claim.transactionType(TransactionType.INST);
        claim.facilityCode(new CodeEntity(UbCodeType.FACILITY_TYPE, facilityCode));
        claim.frequencyCode(new CodeEntity(UbCodeType.FREQUENCY_CODE, "1"));
        claim.assignmentParticipationCode("A").assignmentCertificationIndicator("Y").releaseOfInformationCode("Y");
        claim.serviceDateFrom(statementDateFrom);
        claim.serviceDateTo(statementDateTo);
        claim.patientStatusCode(patientStatusCode);
        return claim;
    }

    /**
     * Called with the CLM segment. Creates the claim transaction and, when a current transaction exists,
     * picks up the billing provider, subscriber and patient from it.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // Mapping comes first so chargeAmount already holds the CLM value when it is copied below.
        mapper.populate(this, seg);
        // Starts with an empty transaction so the field is not null when there is no current
        // transaction; it is replaced below when one exists.
        this.transaction = new EdiTransaction();
        claimTransaction = new ClaimTransaction();
        claimTransaction.claim(this);
        // Only inside a current transaction is the claim linked to it and registered in the
        // results. Otherwise the claim and its claim transaction are not added to the result
        // lists.
        if (results != null && results.curTransaction() != null) {
            this.transaction = results.curTransaction();
            claimTransaction.chargeAmount(chargeAmount);

            populateBillingProviderPatient(claimTransaction, results);
            // Overrides any factory-set type with the enclosing transaction's type.
            transactionType = transaction.transactionType();

            results.claimTransactions().add(claimTransaction);
            results.claims().add(this);
        }
        // Stored last. Every populateFromSeg call relies on it, so that method fails if it runs
        // before this one.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    public Temporal admissionDateOrDateTime() {
        // Prefers the professional date and falls back to the institutional date-time; returns
        // null when neither is set.
        return admissionDate != null ? admissionDate : admissionDateAndHour;
    }

    /**
     * Takes the billing provider, subscriber and patient from the entities of the current transaction.
     */
    private void populateBillingProviderPatient(ClaimTransaction myClaimTran, EdiParsingResults results) {
        // The local variable is reset for each entity, so every BILLING_PROVIDER entity is added
        // to the claim transaction's providers. With billing providers A then B, both are added,
        // and the field and the claim transaction's billing provider end up as B.
        for (EdiEntity ent : results.curTranEntities()) {
            OrgOrPerson billingProvider = null;
            if (ent instanceof OrgOrPerson orgOrPerson) {
                if (orgOrPerson.entityRole() == EntityRole.BILLING_PROVIDER) {
                    billingProvider = orgOrPerson;
                }
            } else if (ent instanceof PatientSubscriber patSub && !StringUtils.startsWith(patSub.loop(), "2320")) {
                // Every subscriber and patient entity overwrites the previous one, so the last one
                // of each kind in curTranEntities wins; a previous claim's 2320 other subscribers are not candidates.
                if (patSub.isSubscriber()) {
                    subscriber = patSub;
                } else {
                    patient = patSub;
                }
            }
            if (billingProvider != null) {
                myClaimTran.billingProvider(billingProvider);
                myClaimTran.addProvider(billingProvider);
                this.billingProvider = billingProvider;
            }
        }
    }


    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // Only direct children are mapped, and only for the listed segment types; HI, NM1 and
        // other children are handled below instead.
        if (this.seg.isParentOf(seg)) {
            if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE, SegmentType.CL1, SegmentType.K3)) {
                mapper.populate(this, seg);
            }
            if (seg.isInType(SegmentType.REF)) {
                // Child REF segments are also mapped onto the transaction, so reference fields
                // defined there receive them too.
                EdiTransaction.mapper.populate(transaction, seg);
            }
        }

        EdiEntity ent = seg.entity();
        // Service lines are accepted at any depth below the CLM segment; every other entity below
        // must be a direct child.
        if (ent instanceof ServiceLine line && this.seg.isAncestorOf(seg)) {
            addLine(line);
        }
        // This else-if chain sends each entity to at most one branch, in the order shown.
        if (ent instanceof Attachment attachment && this.seg.isParentOf(seg)) {
            attachments = CollectionUtils.addWithInit(attachments, attachment);
        } else if (ent instanceof PatientSubscriber sub && sub.isSubscriber() && this.seg.isParentOf(seg)) {
            // A subscriber directly under the claim is collected as another subscriber, not as the
            // claim's own subscriber.
            otherSubscribers = CollectionUtils.addWithInit(otherSubscribers, sub);
        } else if (ent instanceof OrgOrPerson prov && prov.entityRole().isProvider() && this.seg.isParentOf(seg)) {
            // A provider is recorded both on the claim transaction and in this claim's own
            // provider set.
            claimTransaction.addProvider(prov);
            addProvider(prov);
        } else if (ent instanceof ToothStatus toothStatus && this.seg.isParentOf(seg)) {
            toothStatuses = CollectionUtils.addWithInit(toothStatuses, toothStatus);
        } else if (ent instanceof OrthodonticInfo orthoInfo && this.seg.isParentOf(seg)) {
            orthodonticInfo = orthoInfo;
        } else if (ent instanceof DateTimePeriod dateTimePeriod &&
                dateTimePeriod.type() == DateType.SERVICE && this.seg.isParentOf(seg)) {
            serviceDateFrom = dateTimePeriod.date();
            serviceDateTo = dateTimePeriod.dateTo();
            // A service period with only one date becomes a single-day range: a lone date D gives
            // from = D and to = D.
            if(serviceDateTo == null) {
                serviceDateTo = serviceDateFrom;
            }
        }
        if (seg.isInType(SegmentType.HI) && this.seg.isParentOf(seg)) {   // only claim-level HI segments
            // Each code in the segment goes through addCodeEntity in order, which matters because
            // diagnosis positions are derived from that order.
            seg.codeEntityConsumer(this::addCodeEntity);
        }
    }

    /**
     * Includes line level codes
     */
    public List<CodeEntity> allCodeEntities() {
        // Claim-level codes come first, then each line's codes in line order.
        List<CodeEntity> allCodeEntities = new ArrayList<>(allClaimLevelCodeEntities());
        for (ServiceLine l : lines) {
            allCodeEntities.addAll(l.allCodeEntities());
        }
        return allCodeEntities;
    }

    // addIfNotNull accepts both the lists and the single entities and skips nulls. The order here
    // fixes the order of the result.
    public List<CodeEntity> allClaimLevelCodeEntities() {
        List<CodeEntity> allCodeEntities = new ArrayList<>();
        CollectionUtils.addIfNotNull(allCodeEntities, diags);
        CollectionUtils.addIfNotNull(allCodeEntities, procs);
        CollectionUtils.addIfNotNull(allCodeEntities, occurrences);
        CollectionUtils.addIfNotNull(allCodeEntities, occurrenceSpans);
        CollectionUtils.addIfNotNull(allCodeEntities, conditions);
        CollectionUtils.addIfNotNull(allCodeEntities, valueInfos);
        CollectionUtils.addIfNotNull(allCodeEntities, frequencyCode);
        CollectionUtils.addIfNotNull(allCodeEntities, facilityCode);
        CollectionUtils.addIfNotNull(allCodeEntities, drg);
        return allCodeEntities;
    }

    public List<CodeEntity> procCodeEntities() {
        // Includes line-level codes, because it filters allCodeEntities rather than only the
        // claim-level ones.
        return allCodeEntities().stream()
                .filter(codeEntity -> codeEntity.subType() instanceof ProcType)
                .collect(Collectors.toList());
    }

    @EdiElt(seg="K3", pos=1)
    public void addFixedFormatRecord(String record) {
        // Creates the list on first use and appends, so repeated K3 values are all kept.
        fixedFormatRecords = CollectionUtils.addWithInit(fixedFormatRecords, record);
    }

    public Claim claimNote(String note) {
        // Appends rather than replaces: notes "A" then "B" give "A\nB".
        if (claimNote == null) {
            claimNote = note;
        } else {
            claimNote += "\n" + note;
        }
        return this;
    }

    public void addDiagCodes(List<String> diagCodes) {
        // Order matters: if no diagnoses exist yet, the first code in the list becomes the
        // principal one.
        diagCodes.forEach(this::addDiagCode);
    }

    /**
     * Adds an ICD-10 diagnosis code; the first one added becomes the principal diagnosis.
     */
    public CodeEntity addDiagCode(String diagCode) {
        DiagType type = DiagType.ICD_10;
        // Adding two codes to an empty claim makes the first ICD_10_PRINCIPAL and the second
        // ICD_10.
        if (diags == null || diags.isEmpty()) {
            type = DiagType.ICD_10_PRINCIPAL;
        }
        CodeEntity diag = new CodeEntity(PrimaryCodeType.DIAGNOSIS, type, diagCode);
        addCodeEntity(diag);
        return diag;
    }

    /**
     * Puts the code entity into the matching claim-level field by its type.
     * Diagnoses are also added to the service lines.
     */
    public void addCodeEntity(CodeEntity codeEntity) {
        // A diagnosis is appended, and each existing service line receives it with its zero-based
        // position; the third diagnosis gets index 2. Lines added later do not receive earlier
        // diagnoses from here.
        if (codeEntity.subType() instanceof DiagType) {
            if (diags == null) {
                diags = new ArrayList<>();
            }
            diags.add(codeEntity);
            if (lines != null) {
                for (ServiceLine line : lines) {
                    line.addDiag(codeEntity, diags.size() - 1);
                }
            }
        }
        // Procedure codes never reach the UB branches below because of the else-if chain; a
        // DiagType code passes through without matching any of them.
        if (codeEntity.subType() instanceof ProcType) {
            if (codeEntity.subType() == ProcType.ICD_10_PCS || codeEntity.subType() == ProcType.ICD_10_PCS_PRINCIPAL
                    || codeEntity.subType() == ProcType.HCPCS_PRINCIPAL) {
                // only these procedure types are kept at the claim level
                if (procs == null) {
                    procs = new ArrayList<>();
                }
                procs.add(codeEntity);
            }
        } else if (codeEntity.subType() == UbCodeType.OCCURRENCE) {
            if (occurrences == null) {
                occurrences = new ArrayList<>();
            }
            occurrences.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.OCCURRENCE_SPAN) {
            if (occurrenceSpans == null) {
                occurrenceSpans = new ArrayList<>();
            }
            occurrenceSpans.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.CONDITION) {
            if (conditions == null) {
                conditions = new ArrayList<>();
            }
            conditions.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.VALUE) {
            if (valueInfos == null) {
                valueInfos = new ArrayList<>();
            }
            valueInfos.add(codeEntity);
        } else if (codeEntity.subType() == UbCodeType.DRG) {
            drg = codeEntity;
        }
    }

    public String summaryStringAsParent() {
        return "Claim " + summaryString();
    }

    public BigDecimal totalLinesChargeAmount() {
        // Starting from 0.00 gives the sum at least two decimal places. Null line amounts are
        // skipped, so lines of 10.50, null and 4.25 total 14.75.
        BigDecimal amt = new BigDecimal("0.00");
        for (ServiceLine line : lines) {
            if (line.chargeAmount() != null) {
                amt = amt.add(line.chargeAmount());
            }
        }
        return amt;
    }

    /**
     * Moves the normalized code entities into the claim transaction and prepares search words and line count.
     */
    @Override
    public void prepForPersistence() {
        // The base class is prepared first; the steps below rely on its fields.
        super.prepForPersistence();

        // A missing dateFrom falls back to the transaction's creation date, when a transaction
        // exists.
        if (dateFrom == null) {
            if (this.transaction != null) {
                dateFrom = this.transaction.creationDate();
            }
        }
        // Must run before prepSearchWords, which reads the sourceClaimId field directly rather
        // than through its fallback.
        prepSourceClaimId();

        List<CodeEntity> allCodeEnts = allCodeEntities();
        // The billing provider's taxonomy is added so it is normalized and stored along with the
        // claim's codes.
        if (claimTransaction.billingProvider() != null && claimTransaction.billingProvider().providerTaxonomy() != null) {
            allCodeEnts.add(claimTransaction.billingProvider().providerTaxonomy());
        }
        prepNormalizedCodeEnts(allCodeEnts);
        // The normalized codes are handed to the claim transaction and cleared here, so they are
        // stored only there.
        claimTransaction.codeEnts(codeEnts);
        codeEnts = null;
        claimTransaction.prepForPersistence();

        // Runs after the handover because prepSearchWords reads the normalized codes from the
        // claim transaction.
        searchWords = prepSearchWords();
        lineCount = 0;
        if (lines != null) {
            lineCount = lines.size();
        }
    }

    /**
     * Capture all searchable fields here
     */
    @Override
    protected Set<String> prepSearchWords() {
        // Adds the claim's identifiers, the tokenized note text and each normalized code's own
        // search words to the base set.
        Set<String> tokens = super.prepSearchWords();
        tokens.add(referralNumber);
        tokens.add(priorAuthorizationNumber);
        tokens.add(sourceClaimId);
        tokens.add(clearinghouseTraceNumber);
        tokens.addAll(SearchWordsUtils.tokenizeTextFields(claimNote));
        tokens.add(medicalRecordNumber);
        tokens.add(peerReviewAuthorizationNumber);
        tokens.add(patientStatusCode);
        List<NormalizedCodeEntity> normalizedCodeEnts = claimTransaction.codeEnts();
        if (normalizedCodeEnts != null && !normalizedCodeEnts.isEmpty()) {
            for (NormalizedCodeEntity codeEnt : normalizedCodeEnts) {
                tokens.addAll(codeEnt.searchWords());
            }
        }
        return tokens;
    }

    private void prepSourceClaimId() {
        // Stores the patient control number fallback so the persisted field and the search words
        // carry it.
        if (sourceClaimId == null) {
            sourceClaimId = patientControlNumber;
        }
    }

    /**
     * @return this won't return null
     */
    public List<CodeEntity> diags() {
        // An empty immutable list is returned when nothing was added, so callers must use
        // addCodeEntity or addDiagCode to add diagnoses.
        if (diags == null) {
            return List.of();
        }
        return diags;
    }

    /**
     * @return this won't return null
     */
    public List<CodeEntity> procs() {
        // Like diags(), this returns an immutable empty list when unset, so new procedures go
        // through addCodeEntity.
        if(procs == null) {
            return List.of();
        }
        return procs;
    }

    @JsonIgnore
    public CodeEntity getPrincipalDiagnosis() {
        if(diags == null) {
            return null;
        }
        // Returns the first diagnosis of type ICD_10_PRINCIPAL in list order, or null when there
        // is none.
        for (CodeEntity codeEntity : diags) {
            if (isPrincipalDiag(codeEntity)) {
                return codeEntity;
            }
        }
        return null;
    }

    @JsonIgnore
    public CodeEntity getDiagByType(DiagType type) {
        return getCodeEntByType(diags, type);
    }

    @JsonIgnore
    public CodeEntity getProcByType(ProcType type) {
        return getCodeEntByType(procs, type);
    }

    @JsonIgnore
    public List<CodeEntity> getDiagsByType(DiagType type) {
        return getCodeEntsByType(diags, type);
    }

    @JsonIgnore
    public List<CodeEntity> getProcsByType(ProcType type) {
        return getCodeEntsByType(procs, type);
    }


    /**
     * @return null if this isn't found or codeEntities is null
     */
    public CodeEntity getCodeEntByType(List<CodeEntity> codeEntities, EdiQualifier type) {
        // Returns the first match in list order.
        if (codeEntities == null) {
            return null;
        }
        CodeEntity codeEntity = null;
        List<CodeEntity> matchingCodeEnts = getCodeEntsByType(codeEntities, type);
        if(!matchingCodeEnts.isEmpty()) {
            codeEntity = matchingCodeEnts.get(0);
        }
        return codeEntity;
    }

    /**
     * @return An empty list if there are no results. Won't return null. This doesn't move the entries, just copies them to a new list.
     */
    public List<CodeEntity> getCodeEntsByType(List<CodeEntity> codeEntities, EdiQualifier type) {
        if(codeEntities == null){
            return List.of();
        }
        List<CodeEntity> matchingCodeEnts = new ArrayList<>();
        for (CodeEntity codeEntity : codeEntities) {
            // Entries with a null subtype never match; the others are compared with equals.
            if(codeEntity.subType() != null && codeEntity.subType().equals(type)) {
                matchingCodeEnts.add(codeEntity);
            }
        }
        return matchingCodeEnts;
    }

    private boolean isPrincipalDiag(CodeEntity codeEntity) {
        return codeEntity.subType() instanceof DiagType && codeEntity.subType() == DiagType.ICD_10_PRINCIPAL;
    }

    public void addProvider(OrgOrPerson provider) {
        // The set is created lazily; adding a provider equal to one already present has no effect.
        if (providers == null) {
            providers = new LinkedHashSet<>();
        }
        providers.add(provider);
    }

    /**
     * Prepares the claim for API output: takes the id and providers from the claim transaction when loaded
     * from the DB, and trims the code entities.
     */
    @Override
    public void prepForApi() {
        // A claim transaction with an id means the claim came from the DB, so its id and providers
        // are restored from it; otherwise a new id is generated.
        if (isLoadedFromDb()) {
            id = claimTransaction().id();
            billingProvider = claimTransaction().billingProvider();
            copyProvsFromClaimTran();
        } else {
            generateId();
        }
        if (billingProvider != null && billingProvider.providerTaxonomy() != null) {
            billingProvider.providerTaxonomy().trimNiceToHave();
        }
        if (providers != null) {
            for (OrgOrPerson p : providers) {
                if (p.providerTaxonomy() != null) {
                    p.providerTaxonomy().trimNiceToHave();
                }
            }
        }
        if (frequencyCode != null) {
            frequencyCode.trimNiceToHave();
        }

        // Clears dateFrom and dateTo so they are left out of the API output.
        dateFrom = null; dateTo = null;

        // Trims line-level codes as well, because allCodeEntities includes them.
        allCodeEntities().forEach(CodeEntity::trimNiceToHave);

        prepLineDiagsForApi();

        if (otherSubscribers != null) {
            // Only the adjustment reasons of other subscribers are trimmed.
            for (PatientSubscriber sub : otherSubscribers) {
                prepSubscriberForApi(sub);
            }
        }
    }

    private void prepSubscriberForApi(PatientSubscriber subscriber) {
        if (subscriber.adjustments() != null) {
            for (Adjustment adj : subscriber.adjustments()) {
                if (adj.reason() != null) {
                    adj.reason().trimNiceToHave();
                }
            }
        }
    }

    /**
     * Copies the providers of the claim transaction, except the billing provider.
     */
    public void copyProvsFromClaimTran() {
        if (claimTransaction != null) {
            // Clearing first means the result holds only the claim transaction's non-billing
            // providers. When claimTransaction is null, providers is left unchanged.
            providers = null;
            for (OrgOrPerson p : claimTransaction().providers()) {
                if (p.entityRole() != EntityRole.BILLING_PROVIDER) {
                    addProvider(p);
                }
            }
        }
    }

    private boolean isLoadedFromDb() {
        return claimTransaction != null && claimTransaction.id() != null;
    }

    /**
     * @return Will return Attending first then Rendering if Attending isn't found.
     */
    public OrgOrPerson findRenderingOrAttending() {
        // Attending is searched first and rendering only when no attending is found; both searches
        // use the claim transaction, not this claim's providers set.
        OrgOrPerson prov = ProvidersUtils.findClaimProvider(EntityRole.ATTENDING, claimTransaction());
        if (prov == null) {
            prov = ProvidersUtils.findClaimProvider(EntityRole.RENDERING, claimTransaction());
        }
        return prov;
    }

    @Override
    public OrgOrPerson getProvider(EntityRole entityRole) {
        // Searches this claim's own providers set, which can differ from the claim transaction's
        // list used by findRenderingOrAttending.
        return ProvidersUtils.findProvider(entityRole, providers);
    }

    public Set<OrgOrPerson> providers(){
        // Returns an immutable empty set when none were added, so use addProvider to add
        // providers.
        if(providers == null) {
            return Set.of();
        }
        return providers;
    }
}
