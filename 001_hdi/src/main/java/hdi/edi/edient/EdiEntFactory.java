/*
 * Turns parsed EDI segments into entity objects. Each segment is first offered to every entity
 * already tracked for the current transaction, and the first one that accepts it is returned.
 * Otherwise an entity class is chosen, and a match on segment type, loop and transaction type
 * takes priority over a match on segment type alone. The class is instantiated reflectively and
 * populates itself. When parsing results are present, the new entity is tagged with the segment's
 * loop and added to them.
 */
package hdi.edi.edient;

import hdi.edi.EdiTransaction;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.Amount;
import hdi.model.Attachment;
import hdi.model.DateTimePeriod;
import hdi.model.LineAdjudication;
import hdi.model.Note;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.coverage.ChangeReason;
import hdi.model.coverage.CoordinationOfBenefits;
import hdi.model.coverage.Disability;
import hdi.model.coverage.HealthCoverage;
import hdi.model.coverage.IdCard;
import hdi.model.coverage.LanguageInfo;
import hdi.model.coverage.Member;
import hdi.model.coverage.MemberCoverage;
import hdi.model.coverage.ProviderWithChangeReason;
import hdi.model.coverage.ReportingCategory;
import hdi.model.coverage.TpaWithAccountInfo;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.InpatientAdjudication;
import hdi.model.payment.OutpatientAdjudication;
import hdi.model.payment.Payment;
import hdi.model.payment.ProviderAdjustment;
import hdi.model.status.BatchStatus;
import hdi.model.status.ClaimStatus;
import hdi.model.status.ProviderStatus;
import hdi.model.status.ReceiverStatus;
import hdi.model.status.ServiceLineStatus;
import hdi.model.status.StatusInfo;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class EdiEntFactory {
    /**
     * Fallback lookup used when no keyed entry matches, and several segment types can share a
     * class; for example, SV1, SV2, SV3 and SVC all map to ServiceLine.
     */
    private final Map<SegmentType, Class<? extends EdiEntity>> entsBySegType;
    /**
     * Overrides keyed on segment type, loop id and transaction type, checked before entsBySegType.
     */
    private final Map<SegKey, Class<? extends EdiEntity>> entsBySegKey;
    
    /**
     * Record equality compares all three components, so a lookup hits only when the loop and
     * transaction type match exactly.
     */
    private record SegKey(SegmentType type, String loop, TransactionType tranType) {}
    
    public EdiEntFactory() {
        entsBySegType = new HashMap<>();
        entsBySegKey = new HashMap<>();
        entsBySegType.put(SegmentType.NM1, OrgOrPerson.class);
        entsBySegType.put(SegmentType.N1, OrgOrPerson.class);
        entsBySegType.put(SegmentType.DTP, DateTimePeriod.class);
        entsBySegType.put(SegmentType.DTM, DateTimePeriod.class);
        entsBySegType.put(SegmentType.AMT, Amount.class);
        entsBySegType.put(SegmentType.QTY, Quantity.class);
        entsBySegType.put(SegmentType.CLM, Claim.class);
        entsBySegType.put(SegmentType.CLP, Payment.class);
        entsBySegType.put(SegmentType.SV1, ServiceLine.class);
        entsBySegType.put(SegmentType.SV2, ServiceLine.class);
        entsBySegType.put(SegmentType.SV3, ServiceLine.class);
        entsBySegType.put(SegmentType.SVC, ServiceLine.class);
        entsBySegType.put(SegmentType.N4, Address.class);
        entsBySegType.put(SegmentType.N3, Address.class);
        entsBySegType.put(SegmentType.HI, HiCode.class);
        entsBySegType.put(SegmentType.NTE, Note.class);
        entsBySegType.put(SegmentType.ST, EdiTransaction.class);
        entsBySegType.put(SegmentType.PAT, PatientSubscriber.class);
        entsBySegType.put(SegmentType.SBR, PatientSubscriber.class);
        entsBySegType.put(SegmentType.REF, Reference.class);
        entsBySegType.put(SegmentType.LX, Lx.class);
        entsBySegType.put(SegmentType.HL, Hl.class);
        entsBySegType.put(SegmentType.SVD, LineAdjudication.class);
        entsBySegType.put(SegmentType.CAS, GroupedAdjustments.class);
        entsBySegType.put(SegmentType.PER, ContactInfo.class);
        entsBySegType.put(SegmentType.PWK, Attachment.class);
        entsBySegType.put(SegmentType.TOO, ToothInfo.class);
        entsBySegType.put(SegmentType.DN1, OrthodonticInfo.class);
        entsBySegType.put(SegmentType.DN2, ToothStatus.class);
        entsBySegType.put(SegmentType.HD, HealthCoverage.class);
        entsBySegType.put(SegmentType.PLA, ChangeReason.class);
        entsBySegType.put(SegmentType.STC, StatusInfo.class);
        entsBySegType.put(SegmentType.LUI, LanguageInfo.class);
        entsBySegType.put(SegmentType.PLB, ProviderAdjustment.class);
        entsBySegType.put(SegmentType.MOA, OutpatientAdjudication.class);
        entsBySegType.put(SegmentType.MIA, InpatientAdjudication.class);
        // For example, an NM1 in loop 2100A of a MEMBER_COVERAGE transaction yields Member, while
        // an NM1 in any other loop or transaction falls back to OrgOrPerson.
        entsBySegKey.put(new SegKey(SegmentType.INS, "2000", TransactionType.MEMBER_COVERAGE), MemberCoverage.class);
        entsBySegKey.put(new SegKey(SegmentType.NM1, "2310", TransactionType.MEMBER_COVERAGE), ProviderWithChangeReason.class);
        entsBySegKey.put(new SegKey(SegmentType.N1, "1000C", TransactionType.MEMBER_COVERAGE), TpaWithAccountInfo.class);
        entsBySegKey.put(new SegKey(SegmentType.NM1, "2100A", TransactionType.MEMBER_COVERAGE), Member.class);
        entsBySegKey.put(new SegKey(SegmentType.NM1, "2100B", TransactionType.MEMBER_COVERAGE), Member.class);
        entsBySegKey.put(new SegKey(SegmentType.COB, "2320", TransactionType.MEMBER_COVERAGE), CoordinationOfBenefits.class);
        entsBySegKey.put(new SegKey(SegmentType.N1, "2750", TransactionType.MEMBER_COVERAGE), ReportingCategory.class);
        entsBySegKey.put(new SegKey(SegmentType.DSB, "2200", TransactionType.MEMBER_COVERAGE), Disability.class);
        entsBySegKey.put(new SegKey(SegmentType.IDC, "2300", TransactionType.MEMBER_COVERAGE), IdCard.class);
        // TRN has no entry in the type map, so a TRN outside loops 2200B, 2200C and 2200D of a
        // CLAIM_ACK transaction gets no entity and the method returns null.
        entsBySegKey.put(new SegKey(SegmentType.TRN, "2200D", TransactionType.CLAIM_ACK), ClaimStatus.class);
        entsBySegKey.put(new SegKey(SegmentType.SVC, "2220D", TransactionType.CLAIM_ACK), ServiceLineStatus.class);
        // An HL in loop 2000B or 2000C of a CLAIM_ACK gets a status class; an HL anywhere else
        // falls back to Hl.
        entsBySegKey.put(new SegKey(SegmentType.HL, "2000C", TransactionType.CLAIM_ACK), ProviderStatus.class);
        entsBySegKey.put(new SegKey(SegmentType.HL, "2000B", TransactionType.CLAIM_ACK), ReceiverStatus.class);
        entsBySegKey.put(new SegKey(SegmentType.TRN, "2200B", TransactionType.CLAIM_ACK), BatchStatus.class);
        entsBySegKey.put(new SegKey(SegmentType.TRN, "2200C", TransactionType.CLAIM_ACK), BatchStatus.class);
    }
    
    /**
     * Takes the given segment and creates the associated entity.
     */
    @SneakyThrows
    public EdiEntity createEntityForSeg(EdiSeg seg, EdiParsingResults results) {
        // first see if any of the entities that are tracking this transaction can be populated from a seg
        if (results != null) {
            // Iteration order decides which entity wins. The first entity whose
            // populateFromSegMaster returns true absorbs the segment and is returned as is,
            // without a new loop tag or another add to the results.
            for (EdiEntity ent : results.curTranEntities()) {
                boolean isPopulated = ent.populateFromSegMaster(seg, results);
                if (isPopulated)
                    return ent;
            }
        }
        // if not, we create a new entity
        EdiEntity ediEnt = null;
        Class<? extends EdiEntity> entClass;
        // With null results, or with no current transaction, the key's transaction type is null;
        // every keyed entry here has a non-null type, so only entsBySegType can match.
        SegKey segKey = createSegKey(seg, results);
        entClass = entsBySegKey.get(segKey);
        if (entClass == null) entClass = entsBySegType.get(seg.type());
        // hand off work of filling entity to appropriate class
        if (entClass != null) {
            // Requires a no-argument constructor, and reflective exceptions are rethrown unchecked
            // through @SneakyThrows.
            ediEnt = entClass.getDeclaredConstructor().newInstance();
            // If no class is mapped, ediEnt stays null and the method returns null.
            ediEnt.populateFromSegInitial(seg, results);
        }
        // mark the entity with the segment's loop and register it with the results
        if (results != null && ediEnt != null) {
            // Tagging happens after population, and entities that keep the default loop(String)
            // discard the value.
            ediEnt.loop(seg.loop());
            results.add(ediEnt);
        }
        return ediEnt;
    }

    /**
     * Collapses a missing results object and a missing current transaction into the same null
     * transaction type.
     */
    private SegKey createSegKey(EdiSeg seg, EdiParsingResults results) {
        EdiTransaction curTransaction = null;
        TransactionType tranType = null;
        if (results != null) curTransaction = results.curTransaction();
        if (curTransaction != null) tranType = curTransaction.transactionType();
        return new SegKey(seg.type(), seg.loop(), tranType);
    }
}
