/*
 * Flattens one parsed 837 claim into a single row object whose fields become CSV/Excel columns.
 * The constructor reads everything from the Claim in one pass. Scalars and dates are copied as
 * they are. Each code passes through a CsvUtils helper with the primary code type of its column.
 * People, providers, diagnoses and service lines are wrapped or copied into their CSV forms by the
 * private helpers below. After construction only id can be changed, through its chained setter.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.EdiTransaction;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.TransactionType;
import hdi.model.Attachment;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.util.ReflectionUtils;

/**
 * The flat CSV/Excel row of an 837 claim. Fields for all three claim types are declared; a field
 * whose @Prop names other transaction types is excluded from the columns of this one.
 * Every nested object and list is filled even when the claim has no data, so each row has the
 * same columns as the header built from an empty claim.
 */
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2300", seg = "CLM")
public class ClaimCsv {

    /**
     * The constructor never sets this field. The fluent, chained setter returns this, so a caller
     * can assign the id after building the row. The other fields have no accessors here; Jackson
     * reads them through the field visibility set on the class.
     */
    @Setter @Prop(isDerived = true, desc = "Unique claim identifier assigned by the converter")
    private String id;
    /**
     * Final, and holds the string from TransactionType.ediCode() rather than the enum, so the
     * column shows the EDI code itself.
     */
    @Prop(edi = "ST01", desc = "Transaction type: 837P, 837I or 837D")
    private final String transactionType;
    @Prop(isDerived = true, desc = "Converted X12 EDI file name")
    private String fileName;
    @Prop(edi = "ST02", desc = "Transaction set control number")
    private String transactionControlNumber;

    /**
     * Each field marked with Claim as its master class is filled in the constructor from the Claim
     * accessor of the same name.
     */
    @Prop(masterClass = Claim.class) private String patientControlNumber;
    @Prop(masterClass = Claim.class) private BigDecimal chargeAmount;
    /**
     * Among the CLM fields, only the facility keeps a whole CodeEntity; the frequency code below
     * is cut down to its code string.
     */
    @Prop(edi = "CLM05-1", objType = ObjType.FACILITY,
            desc = "Place of service code (professional/dental) or UB facility code (institutional)")
    private CodeEntity facility;
    @Prop(edi = "CLM05-3", codeLookupQuery = "type=frequency_code") private String frequencyTypeCode;
    /**
     * Set on every claim. Institutional rows still leave it out of their columns, because its tran
     * lists only professional and dental.
     */
    @Prop(edi = "CLM06", tran = {TransactionType.PROF, TransactionType.DENTAL})
    private String providerSignatureIndicator;
    @Prop(edi = "CLM07") private String assignmentParticipationCode;
    @Prop(edi = "CLM08") private String assignmentCertificationIndicator;
    @Prop(edi = "CLM09") private String releaseOfInformationCode;
    @Prop(edi = "CLM12", tran = {TransactionType.PROF, TransactionType.DENTAL})
    private String specialProgramCode;
    @Prop(edi = "CLM20") private String delayReasonCode;
    @Prop(masterClass = Claim.class) private BigDecimal patientPaidAmount;
    @Prop(masterClass = Claim.class) private BigDecimal patientResponsibilityAmount;

    @Prop(masterClass = Claim.class) private String admissionTypeCode;
    @Prop(masterClass = Claim.class) private String admissionSourceCode;
    @Prop(masterClass = Claim.class) private String patientStatusCode;

    @Prop(masterClass = Claim.class) private LocalDate serviceDateFrom;
    @Prop(masterClass = Claim.class) private LocalDate serviceDateTo;
    @Prop(masterClass = Claim.class) private LocalDate statementDateFrom;
    @Prop(masterClass = Claim.class) private LocalDate statementDateTo;
    @Prop(masterClass = Claim.class) private LocalDateTime admissionDateAndHour;
    @Prop(masterClass = Claim.class) private LocalTime dischargeTime;
    @Prop(masterClass = Claim.class) private LocalDate onsetOfCurrentIllnessOrInjuryDate;
    @Prop(masterClass = Claim.class) private LocalDate initialTreatmentDate;
    @Prop(masterClass = Claim.class) private LocalDate lastSeenDate;
    @Prop(masterClass = Claim.class) private LocalDate acuteManifestationDate;
    @Prop(masterClass = Claim.class) private LocalDate accidentDate;
    @Prop(masterClass = Claim.class) private LocalDate lastMenstrualPeriodDate;
    @Prop(masterClass = Claim.class) private LocalDate lastXRayDate;
    @Prop(masterClass = Claim.class) private LocalDate prescriptionDate;
    @Prop(masterClass = Claim.class) private LocalDate disabilityDateFrom;
    @Prop(masterClass = Claim.class) private LocalDate disabilityDateTo;
    @Prop(masterClass = Claim.class) private LocalDate lastWorkedDate;
    @Prop(masterClass = Claim.class) private LocalDate authorizedReturnToWorkDate;
    @Prop(masterClass = Claim.class) private LocalDate admissionDate;
    @Prop(masterClass = Claim.class) private LocalDate dischargeDate;
    @Prop(masterClass = Claim.class) private LocalDate assumedCareDate;
    @Prop(masterClass = Claim.class) private LocalDate relinquishedCareDate;
    @Prop(masterClass = Claim.class) private LocalDate propertyCasualtyFirstContactDate;
    @Prop(masterClass = Claim.class) private LocalDate repricerReceivedDate;
    @Prop(masterClass = Claim.class) private LocalDate orthodonticBandingDate;

    @Prop(masterClass = Claim.class) private String serviceAuthorizationExceptionCode;
    @Prop(masterClass = Claim.class) private String referralNumber;
    @Prop(masterClass = Claim.class) private String priorAuthorizationNumber;
    @Prop(masterClass = Claim.class) private String originalReferenceNumber;
    @Prop(masterClass = Claim.class) private String repricedReferenceNumber;
    @Prop(masterClass = Claim.class) private String adjustedRepricedReferenceNumber;
    @Prop(masterClass = Claim.class) private String clearinghouseTraceNumber;
    @Prop(masterClass = Claim.class) private String accidentState;
    @Prop(masterClass = Claim.class) private String medicalRecordNumber;
    @Prop(masterClass = Claim.class) private String peerReviewAuthorizationNumber;
    @Prop(masterClass = Claim.class) private String demonstrationProjectIdentifier;
    @Prop(masterClass = Claim.class) private String predeterminationOfBenefitsIdentifier;

    @Prop(masterClass = Claim.class) private String claimNote;
    @Prop(masterClass = Claim.class) private String billingNote;
    @Prop(masterClass = Claim.class) private List<String> fixedFormatRecords;

    @Prop(masterClass = Claim.class) private OrgOrPerson billingProvider;
    /**
     * subscriber, patient and otherSubscriber are never null after construction, since prepPatSub
     * builds a new object even when the source is missing.
     */
    @Prop(objType = ObjType.SUBSCRIBER, loop = "2000B", desc = "The insured (subscriber)")
    private PatientSubscriber subscriber;
    @Prop(objType = ObjType.PATIENT, loop = "2000C", desc = "Patient if different from the insured (subscriber)")
    private PatientSubscriber patient;
    /**
     * One object rather than a list, as for the subscriber and patient: the exclusions in
     * IncludedExcludedFields name its columns without a list index ("OtherSubscriberPayerContact*").
     */
    @Prop(objType = ObjType.OTHER_SUBSCRIBER, loop = "2320", desc = "The first other subscriber and its payer's information")
    private PatientSubscriber otherSubscriber;

    @Prop(entityRole = EntityRole.REFERRING, objType = ObjType.PROVIDER)
    private OrgOrPerson referringProvider;
    @Prop(entityRole = EntityRole.RENDERING, objType = ObjType.PROVIDER)
    private OrgOrPerson renderingProvider;
    @Prop(entityRole = EntityRole.SERVICE_FACILITY, objType = ObjType.PROVIDER)
    private OrgOrPerson serviceFacility;
    @Prop(entityRole = EntityRole.SUPERVISING, objType = ObjType.PROVIDER, tran = TransactionType.PROF)
    private OrgOrPerson supervisingProvider;
    @Prop(entityRole = EntityRole.PICKUP_ADDRESS, objType = ObjType.PROVIDER, tran = TransactionType.PROF)
    private OrgOrPerson ambulancePickUp;
    @Prop(entityRole = EntityRole.DROP_OFF_LOCATION, objType = ObjType.PROVIDER, tran = TransactionType.PROF)
    private OrgOrPerson ambulanceDropOff;
    @Prop(entityRole = EntityRole.ATTENDING, objType = ObjType.PROVIDER, tran = TransactionType.INST)
    private OrgOrPerson attendingProvider;
    @Prop(entityRole = EntityRole.OPERATING, objType = ObjType.PROVIDER, tran = TransactionType.INST)
    private OrgOrPerson operatingPhysician;
    @Prop(entityRole = EntityRole.OTHER_OPERATING, objType = ObjType.PROVIDER, tran = TransactionType.INST)
    private OrgOrPerson otherOperatingPhysician;

    /**
     * Professional claims put all their diagnoses here. Institutional claims split theirs by
     * diagnosis type across the fields below. Each field's tran keeps the other transaction type's
     * columns out of the row.
     */
    @Prop(edi = "HI", desc = "Diagnosis codes", tran = TransactionType.PROF, objType = ObjType.DIAG)
    private List<DiagCsv> diags;
    @Prop(edi = "HI", diagType = DiagType.ICD_10_PRINCIPAL, tran = TransactionType.INST, objType = ObjType.DIAG)
    private CodeEntity principalDiag;
    @Prop(edi = "HI", diagType = DiagType.ICD_10_ADMITTING, tran = TransactionType.INST, objType = ObjType.DIAG)
    private CodeEntity admittingDiag;
    @Prop(edi = "HI", diagType = DiagType.ICD_10_REASON_FOR_VISIT, tran = TransactionType.INST, objType = ObjType.DIAG)
    private List<CodeEntity> reasonForVisitDiags;
    @Prop(edi = "HI", diagType = DiagType.ICD_10_EXTERNAL_CAUSE_OF_INJURY, tran = TransactionType.INST, objType = ObjType.DIAG)
    private List<CodeEntity> externalCauseOfInjuryDiags;
    /**
     * Held as DiagCsv wrappers rather than bare CodeEntity objects, unlike the other institutional
     * diagnosis lists; objType INST_DIAGNOSIS marks this list.
     */
    @Prop(edi = "HI", diagType = DiagType.ICD_10, tran = TransactionType.INST, objType = ObjType.INST_DIAGNOSIS)
    private List<DiagCsv> otherDiags;
    @Prop(edi = "HI", desc = "Anesthesia-related procedures", tran = TransactionType.PROF, objType = ObjType.PROCEDURE_NO_MODS)
    private List<CodeEntity> anesthesiaProcedures;
    @Prop(edi = "HI", procType = ProcType.ICD_10_PCS_PRINCIPAL, tran = TransactionType.INST, objType = ObjType.PROCEDURE_WITH_DATE)
    private CodeEntity principalProcedure;
    @Prop(edi = "HI", procType = ProcType.ICD_10_PCS, tran = TransactionType.INST, objType = ObjType.PROCEDURE_WITH_DATE)
    private List<CodeEntity> otherProcedures;
    @Prop(masterClass = Claim.class) private CodeEntity drg;
    @Prop(masterClass = Claim.class) private List<CodeEntity> conditions;
    @Prop(masterClass = Claim.class) private List<CodeEntity> occurrences;
    @Prop(masterClass = Claim.class) private List<CodeEntity> occurrenceSpans;
    @Prop(masterClass = Claim.class) private List<CodeEntity> valueInfos;

    @Prop(masterClass = Claim.class) private OrthodonticInfo orthodonticInfo;
    @Prop(masterClass = Claim.class) private List<ToothStatus> toothStatuses;
    @Prop(masterClass = Claim.class) private List<Attachment> attachments;

    /**
     * Holds one ClaimLineCsv per service line, in the claim's order, built by prepLines.
     */
    @Prop(desc = "Service lines", loop = "2400", objType = ObjType.PROF_LINE_CSV)
    private List<ClaimLineCsv> lines;

    /**
     * The claim's transaction may be null, as it is for the empty claim that gives the headers.
     */
    public ClaimCsv(Claim claim, TransactionType transactionType) {
        // transactionType must not be null, since ediCode() is called on it directly.
        this.transactionType = transactionType.ediCode();
        EdiTransaction transaction = claim.transaction();
        if (transaction != null) {
            // fileInfo is checked on its own. A transaction without file info still gives its
            // control number, while fileName stays null.
            if (transaction.fileInfo() != null) {
                this.fileName = transaction.fileInfo().name();
            }
            this.transactionControlNumber = transaction.controlNumber();
        }

        this.patientControlNumber = claim.patientControlNumber();
        this.chargeAmount = claim.chargeAmount();
        // Each code column passes through CsvUtils together with the primary code type that column
        // holds; the facility goes in as FACILITY_TYPE.
        this.facility = CsvUtils.prepCodeEnt(claim.facilityCode(), PrimaryCodeType.FACILITY_TYPE);
        // Only the code string of the frequency code entity is kept, which matches the String
        // field and its codeLookupQuery.
        this.frequencyTypeCode = CsvUtils.codeFromCodeEnt(claim.frequencyCode());
        this.providerSignatureIndicator = claim.providerSignatureIndicator();
        this.assignmentParticipationCode = claim.assignmentParticipationCode();
        this.assignmentCertificationIndicator = claim.assignmentCertificationIndicator();
        this.releaseOfInformationCode = claim.releaseOfInformationCode();
        this.specialProgramCode = claim.specialProgramCode();
        this.delayReasonCode = claim.delayReasonCode();
        this.patientPaidAmount = claim.patientPaidAmount();
        this.patientResponsibilityAmount = claim.patientResponsibilityAmount();

        this.admissionTypeCode = claim.admissionTypeCode();
        this.admissionSourceCode = claim.admissionSourceCode();
        this.patientStatusCode = claim.patientStatusCode();

        this.serviceDateFrom = claim.serviceDateFrom();
        this.serviceDateTo = claim.serviceDateTo();
        this.statementDateFrom = claim.statementDateFrom();
        this.statementDateTo = claim.statementDateTo();
        this.admissionDateAndHour = claim.admissionDateAndHour();
        this.dischargeTime = claim.dischargeTime();
        this.onsetOfCurrentIllnessOrInjuryDate = claim.onsetOfCurrentIllnessOrInjuryDate();
        this.initialTreatmentDate = claim.initialTreatmentDate();
        this.lastSeenDate = claim.lastSeenDate();
        this.acuteManifestationDate = claim.acuteManifestationDate();
        this.accidentDate = claim.accidentDate();
        this.lastMenstrualPeriodDate = claim.lastMenstrualPeriodDate();
        this.lastXRayDate = claim.lastXRayDate();
        this.prescriptionDate = claim.prescriptionDate();
        this.disabilityDateFrom = claim.disabilityDateFrom();
        this.disabilityDateTo = claim.disabilityDateTo();
        this.lastWorkedDate = claim.lastWorkedDate();
        this.authorizedReturnToWorkDate = claim.authorizedReturnToWorkDate();
        this.admissionDate = claim.admissionDate();
        this.dischargeDate = claim.dischargeDate();
        this.assumedCareDate = claim.assumedCareDate();
        this.relinquishedCareDate = claim.relinquishedCareDate();
        this.propertyCasualtyFirstContactDate = claim.propertyCasualtyFirstContactDate();
        this.repricerReceivedDate = claim.repricerReceivedDate();
        this.orthodonticBandingDate = claim.orthodonticBandingDate();

        this.serviceAuthorizationExceptionCode = claim.serviceAuthorizationExceptionCode();
        this.referralNumber = claim.referralNumber();
        this.priorAuthorizationNumber = claim.priorAuthorizationNumber();
        this.originalReferenceNumber = claim.originalReferenceNumber();
        this.repricedReferenceNumber = claim.repricedReferenceNumber();
        this.adjustedRepricedReferenceNumber = claim.adjustedRepricedReferenceNumber();
        this.clearinghouseTraceNumber = claim.clearinghouseTraceNumber();
        this.accidentState = claim.accidentState();
        this.medicalRecordNumber = claim.medicalRecordNumber();
        this.peerReviewAuthorizationNumber = claim.peerReviewAuthorizationNumber();
        this.demonstrationProjectIdentifier = claim.demonstrationProjectIdentifier();
        this.predeterminationOfBenefitsIdentifier = claim.predeterminationOfBenefitsIdentifier();

        this.claimNote = claim.claimNote();
        this.billingNote = claim.billingNote();
        // Passes null as the filler element, unlike the object lists further down, which pass a
        // blank instance.
        this.fixedFormatRecords = CsvUtils.prepList(claim.fixedFormatRecords(), null);

        // The billing provider is prepared with its role given explicitly. The providers below are
        // instead looked up on the claim by role.
        this.billingProvider = CsvUtils.prepOrgOrPerson(claim.billingProvider(), EntityRole.BILLING_PROVIDER);
        this.subscriber = prepPatSub(claim.subscriber(), EntityRole.SUBSCRIBER);
        this.patient = prepPatSub(claim.patient(), EntityRole.PATIENT);
        // Only the first entry of otherSubscribers reaches the row; later ones have no columns.
        // For a null or empty list getFirstOtherSubscriber returns null, and prepPatSub still
        // builds a blank other subscriber.
        this.otherSubscriber = prepPatSub(getFirstOtherSubscriber(claim), EntityRole.OTHER_SUBSCRIBER);

        // Every role is looked up whatever the transaction type; the tran on each field decides
        // which ones become columns. For example, on an institutional claim supervisingProvider is
        // still set but is excluded, because its tran is PROF only.
        this.referringProvider = CsvUtils.prepProvider(claim, EntityRole.REFERRING);
        this.renderingProvider = CsvUtils.prepProvider(claim, EntityRole.RENDERING);
        this.serviceFacility = CsvUtils.prepProvider(claim, EntityRole.SERVICE_FACILITY);
        this.supervisingProvider = CsvUtils.prepProvider(claim, EntityRole.SUPERVISING);
        this.ambulancePickUp = CsvUtils.prepProvider(claim, EntityRole.PICKUP_ADDRESS);
        this.ambulanceDropOff = CsvUtils.prepProvider(claim, EntityRole.DROP_OFF_LOCATION);
        this.attendingProvider = CsvUtils.prepProvider(claim, EntityRole.ATTENDING);
        this.operatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OPERATING);
        this.otherOperatingPhysician = CsvUtils.prepProvider(claim, EntityRole.OTHER_OPERATING);

        // Professional diagnoses keep their order, since line diagnosis pointers index into it.
        this.diags = prepDiags(claim.diags());
        // Institutional diagnoses are picked out by type. The principal and admitting diagnoses
        // are single codes; reason for visit, external cause and plain ICD_10 codes are lists.
        this.principalDiag = CsvUtils.prepCodeEnt(claim.getPrincipalDiagnosis(), PrimaryCodeType.DIAGNOSIS);
        this.admittingDiag = CsvUtils.prepCodeEnt(claim.getDiagByType(DiagType.ICD_10_ADMITTING), PrimaryCodeType.DIAGNOSIS);
        this.reasonForVisitDiags = CsvUtils.prepCodeEnts(claim.getDiagsByType(DiagType.ICD_10_REASON_FOR_VISIT), PrimaryCodeType.DIAGNOSIS);
        this.externalCauseOfInjuryDiags = CsvUtils.prepCodeEnts(claim.getDiagsByType(DiagType.ICD_10_EXTERNAL_CAUSE_OF_INJURY), PrimaryCodeType.DIAGNOSIS);
        this.otherDiags = prepDiags(claim.getDiagsByType(DiagType.ICD_10));
        // Every procedure on the claim goes to anesthesiaProcedures, a professional-only column.
        // The institutional procedure columns below take only the ICD-10-PCS principal and other
        // types.
        this.anesthesiaProcedures = CsvUtils.prepCodeEnts(claim.procs(), PrimaryCodeType.PROCEDURE);
        this.principalProcedure = CsvUtils.prepCodeEnt(claim.getProcByType(ProcType.ICD_10_PCS_PRINCIPAL), PrimaryCodeType.PROCEDURE);
        this.otherProcedures = CsvUtils.prepCodeEnts(claim.getProcsByType(ProcType.ICD_10_PCS), PrimaryCodeType.PROCEDURE);
        this.drg = CsvUtils.prepCodeEnt(claim.drg(), PrimaryCodeType.DRG);
        this.conditions = CsvUtils.prepCodeEnts(claim.conditions(), PrimaryCodeType.UB04_CONDITION_CODE);
        this.occurrences = CsvUtils.prepCodeEnts(claim.occurrences(), PrimaryCodeType.UB04_OCCURRENCE_CODE);
        this.occurrenceSpans = CsvUtils.prepCodeEnts(claim.occurrenceSpans(), PrimaryCodeType.UB04_OCCURRENCE_SPAN_CODE);
        this.valueInfos = CsvUtils.prepCodeEnts(claim.valueInfos(), PrimaryCodeType.UB04_VALUE_CODE);

        // OrthodonticInfo is a single object, so a blank one stands in for a missing one instead
        // of going through prepList.
        this.orthodonticInfo = claim.orthodonticInfo() != null ? claim.orthodonticInfo() : new OrthodonticInfo();
        this.toothStatuses = CsvUtils.prepList(claim.toothStatuses(), new ToothStatus());
        this.attachments = CsvUtils.prepList(claim.attachments(), new Attachment());

        // Service lines come last and are converted one by one in prepLines.
        this.lines = prepLines(claim.lines());
    }

    /**
     * Wraps each code entity in a DiagCsv, in list order, and hands prepList a blank DiagCsv as
     * the filler element, so a claim with no diagnoses still gets diagnosis columns. For example,
     * codes A and B give [DiagCsv(A), DiagCsv(B)]. The input list must not be null, since the loop
     * iterates it directly.
     */
    private List<DiagCsv> prepDiags(List<CodeEntity> codeEntities) {
        List<DiagCsv> diagCsvs = new ArrayList<>();
        for (CodeEntity codeEntity : codeEntities) {
            diagCsvs.add(new DiagCsv(codeEntity));
        }
        return CsvUtils.prepList(diagCsvs, new DiagCsv());
    }

    /**
     * Follows the same pattern as prepDiags, for service lines, with a blank ClaimLineCsv as the
     * filler. serviceLines must not be null.
     */
    private List<ClaimLineCsv> prepLines(List<ServiceLine> serviceLines) {
        List<ClaimLineCsv> lineCsvs = new ArrayList<>();
        for (ServiceLine serviceLine : serviceLines) {
            lineCsvs.add(new ClaimLineCsv(serviceLine));
        }
        return CsvUtils.prepList(lineCsvs, new ClaimLineCsv());
    }

    /**
     * Used only for the otherSubscriber column; it returns null rather than throwing when the
     * claim has no other subscribers.
     */
    private PatientSubscriber getFirstOtherSubscriber(Claim claim) {
        List<PatientSubscriber> otherSubs = claim.otherSubscribers();
        return otherSubs != null && !otherSubs.isEmpty() ? otherSubs.get(0) : null;
    }

    /**
     * Works on a shallow copy, so the claim's own subscriber keeps its person, payer and
     * adjustments.
     */
    private PatientSubscriber prepPatSub(PatientSubscriber patSub, EntityRole entityRole) {
        // Starts from a new object, so a null input still yields a subscriber with person, payer
        // and adjustment columns.
        PatientSubscriber prepped = new PatientSubscriber();
        if (patSub != null) {
            // Spring copies every field value by reference into prepped. patSub must be exactly a
            // PatientSubscriber, not a subclass, or shallowCopyFieldState throws
            // IllegalArgumentException.
            ReflectionUtils.shallowCopyFieldState(patSub, prepped);
        }
        // The person is prepared under the caller's role (SUBSCRIBER, PATIENT or
        // OTHER_SUBSCRIBER), and the payer always under PAYER. Each result is set on prepped, not
        // on patSub.
        prepped.person(CsvUtils.prepOrgOrPerson(prepped.person(), entityRole));
        prepped.payer(CsvUtils.prepOrgOrPerson(prepped.payer(), EntityRole.PAYER));
        // A blank Adjustment is the filler, so each subscriber section has adjustment columns even
        // when it has no adjustments.
        prepped.adjustments(CsvUtils.prepList(prepped.adjustments(), new Adjustment()));
        return prepped;
    }
}
