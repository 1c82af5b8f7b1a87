/*
 * Holds the header-level data of one EDI transaction set (claim, payment, claim acknowledgement or
 * member coverage) and keeps selected interior segments of that transaction. A parser first calls
 * populateFromSegInitial with the ST segment, which fills the fields through the shared static
 * mapper, derives the transaction type and stores the anchor segment. It then calls
 * populateFromSeg for later segments, which pulls payer, sender, receiver, date and trace details
 * into this object. That order is required: populateFromSeg dereferences the stored anchor segment
 * and the transaction type. The annotations tell the mapper and the EDI generator which element
 * and transaction types each field belongs to.
 */
package hdi.edi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.DateTimePeriod;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.enumtype.ClaimOrEncounterIdentifierType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.payment.PaymentMethodType;
import hdi.model.payment.TransactionHandlingType;
import hdi.util.CollectionUtils;
import hdi.util.FormattingUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * Container for various EDI transaction types. Depending on the type of edi transaction, a subset of information will
 * be populated, for example, payment transactions will have payer/payee info while claim transactions generally
 * won't. A small number of particularly relevant 'interior' segments parsed from the EDI are associated back up
 * to this level.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Slf4j
public class EdiTransaction implements EdiEntity {
    /**
     * Generated per instance as a new ObjectId hex string and part of equals/hashCode with
     * controlNumber and transactionType. The copy constructor does not copy it, so a copy gets a
     * fresh id and never equals its source.
     */
    @EqualsAndHashCode.Include
    @EdiElt.Exclude String id = ObjectId.get().toHexString();
    @Transient
    @EdiElt.Exclude
    @JsonIgnore
    @ToString.Exclude
    List<EdiSeg> ediSegs = new ArrayList<>();

    /**
     * One mapper shared by every instance; both populate paths call it to fill annotated fields
     * from a segment.
     */
    @Transient
    @EdiElt.Exclude
    public static final EdiObjectMapper<EdiTransaction> mapper = new EdiObjectMapper<>();

    @EqualsAndHashCode.Include
    @EdiElt(pos = 2, seg = "ST") @Prop(edi = "ST02", minWidth = 4, maxWidth = 9)
    String controlNumber;

    /**
     * Has no EDI annotation; it is filled only from the parsing results in populateFromSegInitial.
     */
    String groupControlNumber;
    
    /**
     * Set either through the fluent setter below, which also rewrites ST01 and ST03, or derived
     * directly from the parsed ST01 and ST03 in populateFromSegInitial.
     */
    @EqualsAndHashCode.Include
    @Prop(desc = "Transaction type translated to string constant, PROF for 837P, INST for 837I, etc.",
            ignoreForEdiGen = true, edi = {"ST01",  "ST03"})
    TransactionType transactionType;

    @EdiElt(value = "production_date")
    @Prop(dateType = DateType.PRODUCTION, tran = TransactionType.PAYMENT)
    LocalDate productionDate;

    @EdiElt(seg = "BHT", tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.CLAIM_ACK
    }, pos=1) String hierarchicalStructureCode;
    /**
     * The "837:", "277:" and "834:" prefixes pick the source element per transaction set: BHT for
     * claims and acknowledgements, BGN for member coverage.
     */
    @Prop(edi = {"837:BHT02", "277:BHT02", "834:BGN01"},
            tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.CLAIM_ACK,
                    TransactionType.MEMBER_COVERAGE
            }) @EdiElt(seg = "BHT", pos = 2) String purposeCode;
    @Prop(edi = {"837:BHT03", "277:BHT03", "834:BGN02"},
            tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.CLAIM_ACK,
                    TransactionType.MEMBER_COVERAGE
            }) @EdiElt(value = { "originator_application_transaction_id", "transaction_set_reference_number" })
    String originatorApplicationTransactionId;
    /**
     * Several alternative element names map to this field; getCreationDateTime combines it with
     * creationTime.
     */
    @EdiElt(value = { "transaction_set_creation_date", "creation_date", "creationDate" })
    @Prop(edi = {"837:BHT04", "277:BHT04", "834:BGN03"},
            tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.CLAIM_ACK,
                    TransactionType.MEMBER_COVERAGE
            }) @ToString.Exclude LocalDate creationDate;
    @EdiElt("transaction_set_creation_time")
    @Prop(edi = {"837:BHT05","277:BHT05","834:BGN04"}, tran = {TransactionType.PROF,TransactionType.INST,TransactionType.DENTAL,TransactionType.CLAIM_ACK, TransactionType.MEMBER_COVERAGE}) @ToString.Exclude LocalTime creationTime;
    @EdiElt(value = "transaction_type_code")
    @Prop(edi = "BHT06", tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL}) ClaimOrEncounterIdentifierType claimOrEncounterIdentifierType;
    @EdiElt(pos = 6, seg = "BGN") @Prop(edi = "BGN06", tran = TransactionType.MEMBER_COVERAGE) String originalTransactionSetReferenceNumber;
    @Prop(edi = "BGN08", tran = TransactionType.MEMBER_COVERAGE) @EdiElt(pos = 8, seg = "BGN") String actionCode;
    /**
     * BPR elements of payment transactions, mapped by position; the ones with isRequired are
     * flagged as mandatory for payments.
     */
    @EdiElt(pos = 1, seg = "BPR", tran = TransactionType.PAYMENT, isRequired = true)
    TransactionHandlingType transactionHandlingType;
    @EdiElt(pos = 2, seg = "BPR", tran = TransactionType.PAYMENT, isRequired = true)
    BigDecimal totalPaymentAmount;
    @Prop(edi = "BPR03", tran = TransactionType.PAYMENT, isRequired = true) String creditOrDebitFlagCode;
    @EdiElt(pos = 4, seg = "BPR", tran = TransactionType.PAYMENT, isRequired = true)
    PaymentMethodType paymentMethodType;
    @EdiElt(pos = 5, seg = "BPR", tran = TransactionType.PAYMENT) String paymentFormatCode;
    @EdiElt(pos = 7, seg = "BPR", tran = TransactionType.PAYMENT) String senderBankRoutingNumber;
    @EdiElt(pos = 9, seg = "BPR", tran = TransactionType.PAYMENT) String senderAccountNumber;
    @EdiElt(pos = 10, seg = "BPR", tran = TransactionType.PAYMENT)
    @Prop(edi = "BPR10", tran = TransactionType.PAYMENT, minWidth = 10, maxWidth = 10, desc = "If provided, " +
            "should be identical to payerIdentifier")
    String originatingCompanyId;

    @Prop(edi = "BPR11,TRN04", tran = TransactionType.PAYMENT, minWidth = 9, maxWidth = 9)
    String originatingCompanySupplementalCode;

    @EdiElt(pos = 13, seg = "BPR", tran = TransactionType.PAYMENT) String receiverBankRoutingNumber;

    @EdiElt(pos = 15, seg = "BPR", tran = TransactionType.PAYMENT) String receiverAccountNumber;

    @EdiElt(pos = 16, seg = "BPR", tran = TransactionType.PAYMENT, isRequired = true) LocalDate paymentDate;
    @Prop(edi = "TRN02", tran = TransactionType.PAYMENT, isRequired = true)
    String checkOrEftTraceNumber;
    /**
     * Mapped from TRN02/TRN03 for payments; populateFromSeg later copies payerIdentifier onto a
     * payment sender that has no primary identifier.
     */
    @Prop(edi = "TRN03", tran = TransactionType.PAYMENT, minWidth = 10, maxWidth = 10, desc = "This must be a 1 " +
            "followed by the payer's EIN or TIN. This ID will be used as the identifier in the payer object " +
            "if no other identifier was provided", isRequired = true)
    String payerIdentifier;

    /**
     * Excluded from mapping; filled by hand from TRN element 2 inside loop 2200A of a claim
     * acknowledgement.
     */
    @EdiElt.Exclude
    @Prop(edi = "TRN02", tran = TransactionType.CLAIM_ACK)
    String traceIdentifier;

    /**
     * Filled in populateFromSeg from a Reference entity of type RECEIVER_IDENTIFICATION_NUMBER.
     */
    @Prop(refType = ReferenceType.RECEIVER_IDENTIFICATION_NUMBER,
            tran = TransactionType.PAYMENT,
            desc = "Receiver's identifier when different from payee (e.g., a clearinghouse)")
    String receiverIdentifier;
    /**
     * Time this object was built, not time of the EDI; the copy constructor keeps the source's
     * value instead of taking a new one.
     */
    @JsonIgnore
    LocalDateTime createTimestamp = LocalDateTime.now();

    /**
     * ST01 and ST03; populateFromSegInitial reads both to derive transactionType, and the fluent
     * setter writes both.
     */
    @EdiElt(pos = 1, seg = "ST") String transactionSetIdentifierCode;
    @EdiElt(pos = 3, seg = "ST") String implementationConventionReference;
    @JsonIgnore
    @EdiElt(value = "member_group_or_policy_number", seg = "REF") String masterPolicyNumber;
    /**
     * Both lists stay null until the first matching entity arrives, because they are grown with
     * CollectionUtils.addWithInit.
     */
    @Prop(objType = ObjType.DATE, tran = TransactionType.MEMBER_COVERAGE) List<DateTimePeriod> fileEffectiveDates;
    @Prop(objType = ObjType.QUANTITY, tran = TransactionType.MEMBER_COVERAGE) List<Quantity> controlTotals;

    /**
     * Filled from DTM entities in loop 2200A of a claim acknowledgement, picked by DateType.
     */
    @EdiElt.Exclude
    @Prop(dateType = DateType.RECEIVED, tran = TransactionType.CLAIM_ACK) LocalDate receiptDate;
    @EdiElt.Exclude
    @Prop(dateType = DateType.PROCESS, tran = TransactionType.CLAIM_ACK) LocalDate processDate;

    /**
     * Key info of the segment that opened this transaction; populateFromSeg uses it to decide
     * which segments are its children.
     */
    @EdiElt.Exclude @Transient @JsonIgnore @ToString.Exclude private EdiSeg seg;

    /**
     * Set as a copy of the parsing results' file info with source and id cleared.
     */
    @Prop(objType = ObjType.FILE_INFO) FileInfo fileInfo;
    @EdiElt.Exclude
    @Prop(desc = {"837:Submitter or sender of this transaction", "277:Information source name"},
            objType = ObjType.PARTY_ID_NAME,
            tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.CLAIM_ACK
            })
    OrgOrPerson sender;
    @EdiElt.Exclude
    @Prop(desc = "Receiver of this transaction",
            objType = ObjType.PARTY_ID_NAME,
            tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL
            }) OrgOrPerson receiver;

    /**
     * Initialize an instance of this class with default settings/formatting and the provided transaction type.
     */
    public EdiTransaction(TransactionType transactionType) {
        // The setter runs first so ST01/ST03 are set; the field initializer for id has already
        // run, so setBhtDefaults can copy id into BHT03.
        transactionType(transactionType);
        setBhtDefaults();
    }

    /**
     * Copy constructor; lists, the key segment info and the file info are copied, parties are shared.
     */
    public EdiTransaction(EdiTransaction other) {
        // Copies every field except id; the segment list, the two lists and fileInfo get new
        // containers, while sender and receiver remain the same objects, so changes to a party
        // show in both transactions.
        ediSegs = new ArrayList<>(other.ediSegs);
        controlNumber = other.controlNumber;
        groupControlNumber = other.groupControlNumber;
        transactionType = other.transactionType;
        productionDate = other.productionDate;
        transactionHandlingType = other.transactionHandlingType;
        hierarchicalStructureCode = other.hierarchicalStructureCode;
        purposeCode = other.purposeCode;
        receiverBankRoutingNumber = other.receiverBankRoutingNumber;
        senderBankRoutingNumber = other.senderBankRoutingNumber;
        paymentFormatCode = other.paymentFormatCode;
        senderAccountNumber = other.senderAccountNumber;
        originatingCompanyId = other.originatingCompanyId;
        originatingCompanySupplementalCode = other.originatingCompanySupplementalCode;
        originatorApplicationTransactionId = other.originatorApplicationTransactionId;
        creationDate = other.creationDate;
        creationTime = other.creationTime;
        claimOrEncounterIdentifierType = other.claimOrEncounterIdentifierType;
        originalTransactionSetReferenceNumber = other.originalTransactionSetReferenceNumber;
        actionCode = other.actionCode;
        totalPaymentAmount = other.totalPaymentAmount;
        creditOrDebitFlagCode = other.creditOrDebitFlagCode;
        paymentMethodType = other.paymentMethodType;
        receiverAccountNumber = other.receiverAccountNumber;
        paymentDate = other.paymentDate;
        checkOrEftTraceNumber = other.checkOrEftTraceNumber;
        payerIdentifier = other.payerIdentifier;
        receiverIdentifier = other.receiverIdentifier;
        traceIdentifier = other.traceIdentifier;
        createTimestamp = other.createTimestamp;
        transactionSetIdentifierCode = other.transactionSetIdentifierCode;
        implementationConventionReference = other.implementationConventionReference;
        masterPolicyNumber = other.masterPolicyNumber;
        // A null list stays null rather than becoming empty.
        fileEffectiveDates = other.fileEffectiveDates != null ? new ArrayList<>(other.fileEffectiveDates) : null;
        controlTotals = other.controlTotals != null ? new ArrayList<>(other.controlTotals) : null;
        receiptDate = other.receiptDate;
        processDate = other.processDate;
        seg = other.seg != null ? EdiSeg.cloneKeySegInfo(other.seg) : null;
        fileInfo = other.fileInfo != null ? new FileInfo(other.fileInfo) : null;
        sender = other.sender;
        receiver = other.receiver;
    }

    /**
     * Combine creationDate and creationTime for a 'full timestamp' capable of reflecting order.
     * If creationTime is null, midnight is used, i.e., the start of that day.
     */
    @ToString.Include
    public LocalDateTime getCreationDateTime() {
        // No date means no timestamp even when a time is present; with a date and a null time the
        // result is that date at 00:00.
        if (creationDate == null) { return null; }
        LocalTime timeToUse = creationTime;
        if (timeToUse == null) { timeToUse = LocalTime.of(0, 0, 0);}
        return LocalDateTime.of(creationDate, timeToUse);
    }

    /**
     * Populate this object from the provided EDI segment and referenced file information/metadata.
     */
    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
        // The mapping must come first, because fromStElements reads ST01 and ST03 that this call
        // has just filled; the field is then assigned directly, so the parsed ST codes are not
        // overwritten.
        mapper.populate(this, seg);
        if (seg.type() == SegmentType.ST) {
            this.transactionType = TransactionType.fromStElements(transactionSetIdentifierCode, implementationConventionReference);
        }
        // With null results, fileInfo and groupControlNumber keep their current values.
        if (results != null) {
            this.fileInfo = new FileInfo(results.fileInfo());
            // Clears source and id on the copy so the transaction does not carry the file's
            // identity.
            this.fileInfo.fileSource(null);
            this.fileInfo.id(null);
            groupControlNumber = results.groupControlNumber();
        }
        // Stored so later populateFromSeg calls can check parentage; populateFromSeg fails if this
        // was never set.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    /**
     * This method evaluates an important segment and takes what it can contribute to this object.
     * This could provide higher-level (transaction-specific) elements that make up concepts like transaction-level
     * payee or payer, which are not necessarily present on the segment itself but are typically extracted
     * from particular segments.
     * @param seg a segment to evaluate. If it is a child of this transaction's segment and of one of the
     *            header segment types, all its fields are mapped; otherwise, just particular things
     *            like payee/payer or tran-specific supplemental information will be extracted.
     * @param ediParsingResults Not used.
     */
    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // May be null; the instanceof tests below are then false and only the mapper step can
        // apply.
        EdiEntity ent = seg.entity();
        // Only direct children of this transaction of these header types are mapped field by
        // field; other segments just feed the branches below.
        if (this.seg.isParentOf(seg) && seg.isInType(SegmentType.DTM, SegmentType.BHT, SegmentType.BGN,
                SegmentType.BPR, SegmentType.TRN, SegmentType.GS, SegmentType.REF)) {
            mapper.populate(this, seg);
        }
        // The remaining branches form one else-if chain, so a segment contributes through at most
        // one of them; for member coverage only children in loop "0000" collect effective dates
        // and control totals.
        if (transactionType == TransactionType.MEMBER_COVERAGE
                && this.seg.isParentOf(seg)
                && "0000".equals(seg.loop())) {
            if (ent instanceof DateTimePeriod dt) {
                fileEffectiveDates = CollectionUtils.addWithInit(fileEffectiveDates, dt);
            } else if (ent instanceof Quantity q) {
                controlTotals = CollectionUtils.addWithInit(controlTotals, q);
            }
        } else if ((transactionType.isClaim() || transactionType == TransactionType.PAYMENT)
                && seg.isInType(SegmentType.NM1, SegmentType.N1)) {
            if (ent instanceof OrgOrPerson namedEntity) {
                if (StringUtils.startsWithIgnoreCase(seg.loop(), "1000A")) {
                    this.sender = namedEntity;
                    // Fills the payer id only for payments whose sender lacks a primary
                    // identifier, and only if payerIdentifier was already mapped from an earlier
                    // segment; the change lands on the shared party object.
                    if (payerIdentifier != null && transactionType == TransactionType.PAYMENT && sender.primaryIdentifier() == null) {
                        sender.identifier(payerIdentifier);
                        sender.identificationType(IdentificationType.PAYOR_ID);
                    }
                } else if (StringUtils.startsWithIgnoreCase(seg.loop(), "1000B")) {
                    this.receiver = namedEntity;
                }
            }
        } else if (transactionType == TransactionType.CLAIM_ACK) {
            if (seg.isInLoop("2100A") && ent instanceof OrgOrPerson party) {
                this.sender = party;
            } else if (seg.isInLoop("2200A")) {
                if (ent instanceof DateTimePeriod dt) {
                    if (dt.type() == DateType.RECEIVED) {
                        this.receiptDate = dt.date();
                    } else if (dt.type() == DateType.PROCESS) {
                        this.processDate = dt.date();
                    }
                } else if (seg.isInType(SegmentType.TRN) && seg.eltByPosition(2) != null) {
                    this.traceIdentifier = seg.eltByPosition(2).stringVal();
                }
            }
        } else if (transactionType == TransactionType.PAYMENT && ent instanceof Reference ref
                && ref.type() == ReferenceType.RECEIVER_IDENTIFICATION_NUMBER
        ) {
            this.receiverIdentifier = ref.identification();
        }
    }

    /**
     * Get the EDI version, i.e., the part of implementationConventionReference before the first 'X'.
     * @return The implementation identifier version. Null if no implementation reference on this was identified.
     */
    public String ediVersion() {
        // Example: a reference "1234X56" gives "1234"; if no 'X' is present, substringBefore
        // returns the whole reference.
        if (implementationConventionReference != null) {
            return StringUtils.substringBefore(implementationConventionReference, "X");
        }
        return null;
    }

    /**
     * Builds "Transaction", the control number, "Type:" and the type description, adding
     * "Created:" and the short creation time only when it formats to non-null; transactionType
     * must be set.
     */
    public String summaryStringAsParent() {
        String s = "Transaction";
        s = FormattingUtils.concat(s, controlNumber, " ");
        s = FormattingUtils.concat(s, "Type:", " ");
        s = FormattingUtils.concat(s, transactionType.description(), " ");
        String tranCreateTime = FormattingUtils.formatDateTimeShort(this.getCreationDateTime());
        if (tranCreateTime != null) {
            s = FormattingUtils.concat(s, "Created:", " ");
            s = FormattingUtils.concat(s, tranCreateTime, " ");
        }
        return s;
    }

    /**
     * Replaces the generated fluent setter so ST01 is the first 3 characters of the type's EDI
     * code (for example "837P" would give "837") and ST03 follows the type.
     */
    public EdiTransaction transactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
        this.transactionSetIdentifierCode = StringUtils.left(transactionType.ediCode(), 3);
        this.implementationConventionReference = transactionType.implementationConventionReference();
        return this;
    }

    /**
     * Fills the BHT values for a newly built transaction: creation date and time are now, and the
     * structure, purpose and claim type take fixed defaults.
     */
    private void setBhtDefaults() {
        this.creationDate = LocalDate.now();
        this.creationTime = LocalTime.now();
        this.hierarchicalStructureCode = "0019";
        this.purposeCode = "00";
        this.claimOrEncounterIdentifierType = ClaimOrEncounterIdentifierType.CHARGEABLE;
                // Reuses this object's id as BHT03, so the originator id matches the id generated
                // for this instance.
                this.originatorApplicationTransactionId = id;
    }
}
