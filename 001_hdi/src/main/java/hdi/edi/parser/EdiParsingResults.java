/*
 * Collects what parsing one EDI file produces: the segment tree, the domain objects built from it,
 * code entities and parsing issues, plus cursor state for the transaction being parsed. add()
 * keeps curTranEntities as the list of entities open in the current transaction, and it replaces
 * earlier entities of the same class as new loops begin. mapEntities then hands each segment to
 * those open entities. The parser drives the package-level setters and parsedSegIndex, and the two
 * clear methods drop accumulated output between batches while keeping the parties that later
 * chunks still need.
 */
package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.OwnerIdHolder;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parserhelper.SegMatcher;
import hdi.edi.parserhelper.SegMatchingCriteria;
import hdi.edi.parserhelper.SegTreeHelper;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.RootObj;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.coverage.MemberCoverage;
import hdi.model.coverage.TpaWithAccountInfo;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Payment;
import hdi.model.payment.ProviderAdjustment;
import hdi.model.status.BaseProviderReceiverStatus;
import hdi.model.status.ClaimStatus;
import hdi.model.status.ReceiverProviderClaimStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Accessors are fluent, so getters carry the field name (claims(), payments()); fields marked
 * AccessLevel.NONE get no getter.
 */
@Getter
@Accessors(fluent = true)
public class EdiParsingResults {

    @Getter(AccessLevel.NONE)
    private SegMatcher segMatcher = new SegMatcher();
    @Getter(AccessLevel.NONE)
    private SegTreeHelper segTreeHelper = new SegTreeHelper();
    @Setter(AccessLevel.PACKAGE)
    private boolean isDone;
    private final FileInfo fileInfo;
    /**
     * Top-level segments; flatSegList is built from this list on the first call to flatSegList()
     * and kept until clearEntsSplitTranBatch sets it back to null.
     */
    @Setter(AccessLevel.PACKAGE)
    private List<EdiSeg> segs = new ArrayList<>();
    @Getter(AccessLevel.NONE)
    private List<EdiSeg> flatSegList;
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private EdiSeparators ediSeparators;
    /**
     * Receives each Payment and ProviderAdjustment passed to add(), in arrival order.
     */
    private final List<RootObj> rootObjs = new ArrayList<>();
    private final List<EdiTransaction> ediTransactions = new ArrayList<>();
    private final List<Claim> claims = new ArrayList<>();
    private final List<ClaimTransaction> claimTransactions = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<ProviderAdjustment> providerAdjustments = new ArrayList<>();
    private final List<MemberCoverage> memberCoverages = new ArrayList<>();
    /**
     * Holds both ClaimStatus and BaseProviderReceiverStatus entries; claimStatuses() filters out
     * the first kind.
     */
    private final List<ReceiverProviderClaimStatus> statuses = new ArrayList<>();
    private final List<ParsingIssue> parsingIssues = new ArrayList<>();
    /**
     * Replaced with a new holder rather than cleared in clearEntsSplitTranBatch, so a copy made by
     * the copy constructor keeps the old holder and its contents.
     */
    private CodeEntityHolder codeEntityHolder = new CodeEntityHolder();
    /**
     * Set when a Claim is added; reset to null by a new transaction when transactions are not
     * preserved, by a 2010AA party, and by clearEntsSplitTranBatch.
     */
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private Claim curClaim;
    @Setter(AccessLevel.PACKAGE)
    private EdiTransaction curTransaction;
    @Setter(AccessLevel.PACKAGE)
    private String curTransactionId;
    /** GS06 of the functional group being parsed, for the transactions inside it */
    @Setter(AccessLevel.PACKAGE)
    private String groupControlNumber;
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private int parsedSegIndex;
    /**
     * When true, a new EdiTransaction only changes curTransactionId and is appended to
     * curTranEntities; the old entities, curClaim and curTransaction stay, and ediTransactions is
     * not extended.
     */
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private boolean isPreserveTransaction = false;
    //entities of the current transaction
    private List<EdiEntity> curTranEntities = new ArrayList<>();
    /**
     * Both add methods check the cap before adding, so the list can reach 5001 entries: at size
     * 5000 the checks (5000 > 5000 false, 5000 <= 5000 true) still allow one more add.
     */
    private static final int MAX_NUMBER_OF_ISSUES_WITHIN_BATCH = 5000;

    public EdiParsingResults(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }


    /**
     * List outputs are copied into this object's own lists, but segs, flatSegList,
     * curTranEntities, codeEntityHolder and the helpers are shared references, so a change to one
     * of those in either object shows in the other until it is reassigned.
     */
    public EdiParsingResults(EdiParsingResults results) {
        parsingIssues.addAll(results.parsingIssues);
        fileInfo = results.fileInfo;
        segMatcher = results.segMatcher;
        segs = results.segs;
        ediSeparators = results.ediSeparators;
        rootObjs.addAll(results.rootObjs);
        claims.addAll(results.claims);
        payments.addAll(results.payments);
        providerAdjustments.addAll(results.providerAdjustments);
        memberCoverages.addAll(results.memberCoverages);
        statuses.addAll(results.statuses);
        ediTransactions.addAll(results.ediTransactions);

        claimTransactions.addAll(results.claimTransactions);
        codeEntityHolder = results.codeEntityHolder;
        flatSegList = results.flatSegList;

        curClaim = results.curClaim;
        curTransaction = results.curTransaction;
        parsedSegIndex = results.parsedSegIndex;
        isPreserveTransaction = results.isPreserveTransaction;
        curTranEntities = results.curTranEntities;
        isDone = results.isDone;
        segTreeHelper = results.segTreeHelper;
        curTransactionId = results.curTransactionId;
        groupControlNumber = results.groupControlNumber;

    }

    /**
     * Claims and statuses are not counted; 3 claim transactions, 2 payments, 0 coverages and 1
     * adjustment give 6.
     */
    public int rootEntityCount() {
        return claimTransactions.size()
               + payments.size()
               + memberCoverages.size()
               + providerAdjustments.size();

    }


    /**
     * Returns the index before advancing it: with parsedSegIndex at 7 this returns 7 and leaves 8.
     */
    public int getCurrentIndexAndIncrement() {
        int indToReturn = parsedSegIndex;
        parsedSegIndex++;
        return indToReturn;
    }

    /**
     * Branches are tried in order and the first matching type wins; most of them drop the previous
     * entity of the same exact class so only the newest stays open, and every entity is appended
     * at the end.
     */
    public void add(EdiEntity entity) {

        if (entity instanceof EdiTransaction ediTransaction) {
            // The id is updated even when transactions are preserved, so later claims and payments
            // are stamped with the newest transaction id.
            curTransactionId = ediTransaction.id();
            if (!isPreserveTransaction) {
                //if not splitting up transactions, we need to reset the old transaction
                //before continuing on to the next
                curTranEntities.clear();
                curClaim = null;
                curTransaction = ediTransaction;
                ediTransactions.add(ediTransaction);

            }
        } else if (entity instanceof Claim claim) {
            curClaim = claim;
            claim.transactionId(curTransactionId);
            // A new claim closes the previous claim and its last service line; only one of each is
            // removed.
            removeLastEntOfClass(Claim.class);
            removeLastEntOfClass(ServiceLine.class);
        } else if (entity instanceof ServiceLine) {
            // The claim stays open; only the previous service line is replaced.
            removeLastEntOfClass(ServiceLine.class);
        } else if (entity instanceof Payment payment) {
            payment.transactionId(curTransactionId);
            removeLastEntOfClass(Payment.class);
            removeLastEntOfClass(ServiceLine.class);
            rootObjs.add(payment);
            payments.add(payment);
        } else if (entity instanceof ProviderAdjustment providerAdjustment) {
            providerAdjustments.add(providerAdjustment);
            rootObjs.add(providerAdjustment);
        } else if (entity instanceof MemberCoverage) {
            // The old coverage is dropped from the open entities; memberCoverages is not filled
            // here.
            removeLastEntOfClass(MemberCoverage.class);
        } else if (entity instanceof ClaimStatus claimStatus) {
            removeLastEntOfClass(ClaimStatus.class);
            statuses.add(claimStatus);
        } else if (entity instanceof BaseProviderReceiverStatus providerReceiverStatus) {
            statuses.add(providerReceiverStatus);
        } else if (entity instanceof PatientSubscriber
                   && StringUtils.startsWithAny(entity.loop(), "2000B")) {
            // A 2000B subscriber loop removes every entity whose class is exactly
            // PatientSubscriber, including any 2000C patient still open; StringUtils.startsWithAny
            // returns false for a null loop.
            removeAllEntsOfClass(PatientSubscriber.class);
        } else if (entity instanceof OrgOrPerson
                   && StringUtils.startsWithAny(entity.loop(), "2010AA")) {
            //a new billing provider loop starts over with the current entities
            //and drops the current claim

            curTranEntities.clear();
            curClaim = null;
        }

        // Appended after any clearing, so the entity itself always survives its branch's reset.
        curTranEntities.add(entity);
    }

    /**
     * Matches runtime class exactly, so subclasses of clazz are not removed; does nothing when no
     * entity matches.
     */
    private void removeLastEntOfClass(Class<?> clazz) {
        EdiEntity lastEnt = getLastEntOfClass(clazz);
        if (lastEnt != null) {
            curTranEntities.remove(lastEnt);
        }
    }

    /**
     * Resets batch output; statuses, curTransaction, curTransactionId, groupControlNumber and
     * parsedSegIndex are left as they are.
     */
    public void clearEntsSplitTranBatch() {
        claimTransactions.clear();
        claims.clear();
        payments.clear();
        providerAdjustments.clear();
        rootObjs.clear();
        memberCoverages.clear();
        curClaim = null;
        ediTransactions.clear();
        segs.clear();
        flatSegList = null;
        codeEntityHolder = new CodeEntityHolder();
        parsingIssues.clear();
        clearEntsForSplitTranChunk();
    }

    public void clearEntsForSplitTranChunk() {
        // Builds a new list instead of clearing the old one, so a copy that shares the old list
        // keeps its entities.
        curTranEntities = new ArrayList<>(getEntsToPreserve());
    }

    /**
     * Keeps one party per role, the last one seen, since put overwrites; two 2010AA parties with
     * the same role leave only the later one. TPA entities come first and all are kept; the
     * role-keyed parties follow in HashMap order, not their original order.
     */
    private Collection<EdiEntity> getEntsToPreserve() {
        Map<EntityRole, EdiEntity> entByRole = new HashMap<>();
        List<EdiEntity> entsToPreserve = new ArrayList<>();

        for (EdiEntity ent : curTranEntities) {
            if (ent instanceof PatientSubscriber patSub
                && StringUtils.startsWithAny(ent.loop(), "2000B", "2000C")) {
                entByRole.put(patSub.person().entityRole(), ent);
            } else if (ent instanceof OrgOrPerson orgOrPerson
                       && StringUtils.startsWithAny(ent.loop(),
                                                    "2010AA",
                                                    "2010AB",
                                                    "2010AC")) {

                entByRole.put(orgOrPerson.entityRole(), ent);

            } else if (ent instanceof OrgOrPerson orgOrPerson
                       && StringUtils.startsWithAny(ent.loop(),
                                                    "2010AA",
                                                    "2010AB",
                                                    "2010AC")) {

                entByRole.put(orgOrPerson.entityRole(), ent);

            } else if (ent instanceof OrgOrPerson orgOrPerson
                       && StringUtils.startsWithAny(ent.loop(),
                                                    "1000A", "1000B", "1000C")
                       && orgOrPerson.entityRole() != null
                       && orgOrPerson.entityRole()
                               .oneOf(EntityRole.INSURER, EntityRole.PLAN_SPONSOR)) {

                entByRole.put(orgOrPerson.entityRole(), ent);

            } else if (ent instanceof TpaWithAccountInfo tpa) {
                entsToPreserve.add(tpa);
            }
        }

        entsToPreserve.addAll(entByRole.values());

        return entsToPreserve;
    }

    /**
     * Scans the whole list and keeps overwriting, so the last exact-class match wins; returns null
     * if none or the list is empty.
     */
    private EdiEntity getLastEntOfClass(Class<?> clazz) {
        EdiEntity curEnt = null;
        for (EdiEntity ent : curTranEntities) {
            if (ent.getClass() == clazz) {
                curEnt = ent;
            }
        }
        return curEnt;
    }


    /**
     * Compares roles by reference and returns the last match, or null; passing null matches a
     * party with no role.
     */
    public OrgOrPerson findPartyByRole(EntityRole role) {
        OrgOrPerson curEnt = null;
        for (EdiEntity ent : curTranEntities) {
            if (ent instanceof OrgOrPerson orgOrPerson) {
                if (role == orgOrPerson.entityRole()) {
                    curEnt = orgOrPerson;
                }
            }
        }
        return curEnt;
    }

    /**
     * Returns every matching party in list order; parties with a null role are skipped.
     */
    public List<OrgOrPerson> findPartiesByRoles(EntityRole... roles) {
        List<OrgOrPerson> parties = new ArrayList<>();
        for (EdiEntity ent : curTranEntities) {
            if (ent instanceof OrgOrPerson party
                && (party.entityRole() != null) && party.entityRole().oneOf(roles)) {
                parties.add(party);
            }
        }
        return parties;
    }

    /**
     * Matches are gathered first and removed after the loop, since removing inside the for-each
     * would throw ConcurrentModificationException.
     */
    private void removeAllEntsOfClass(Class<?> clazz) {
        List<EdiEntity> newEnts = new ArrayList<>();
        for (EdiEntity ent : curTranEntities) {
            if (ent.getClass() == clazz) {
                newEnts.add(ent);
            }
        }
        curTranEntities.removeAll(newEnts);
    }

    public List<OrgOrPerson> providers() {
        // Only parties with a non-null role that reports isProvider() are kept.
        List<OrgOrPerson> names = findEntitiesForClass(this, OrgOrPerson.class);
        return names.stream()
                .filter(n -> n.entityRole() != null && n.entityRole().isProvider())
                .collect(Collectors.toList());
    }

    /**
     * Unlike the exact-class checks used by add(), isInstance also matches subclasses; the
     * unchecked cast cannot fail after that check.
     */
    public static <T> List<T> findEntitiesForClass(EdiParsingResults results, Class<T> clazz) {
        List<T> foundEnts = new ArrayList<>();
        for (EdiEntity ent : results.curTranEntities) {
            if (clazz.isInstance(ent)) {
                foundEnts.add((T) ent);
            }
        }
        return foundEnts;
    }

    /**
     * Same scan and result as findEntitiesForClass.
     */
    public static <T> List<T> findTranEntitiesForClass(
            EdiParsingResults results, Class<T> clazz) {
        List<T> foundEnts = new ArrayList<>();
        for (EdiEntity ent : results.curTranEntities) {
            if (clazz.isInstance(ent)) {
                foundEnts.add((T) ent);
            }
        }
        return foundEnts;
    }

    /**
     * File id and url are always set; transaction fields only when curTransaction exists, with the
     * id taken from curTransactionId, which may belong to a later transaction when transactions
     * are preserved.
     */
    public OwnerIdHolder createOwner() {
        OwnerIdHolder owner = new OwnerIdHolder()
                .fileInfoId(fileInfo.id())
                .fileUrl(fileInfo.url());
        if (curTransaction != null) {
            owner.transactionId(curTransactionId);
            owner.transactionCreationDateTime(
                    curTransaction.getCreationDateTime()
            );
        }
        return owner;
    }

    /**
     * Built once from segs and cached; changing segs through its setter does not rebuild it.
     */
    public List<EdiSeg> flatSegList() {
        if (flatSegList == null) {
            flatSegList = segTreeHelper.toFlatList(segs);
        }
        return flatSegList;
    }

    public int segCount() {
        return flatSegList().size();
    }

    public int unknownSegCount() {
        return unknownSegTypes().size();
    }

    /**
     * LinkedHashSet drops repeats and keeps first-seen order: unknown segments of types A, B, A
     * give [A, B] and a count of 2.
     */
    public Collection<String> unknownSegTypes() {
        Set<String> unknownSegs = new LinkedHashSet<>();
        for (EdiSeg seg : flatSegList()) {
            if (seg.isUnknown()) {
                unknownSegs.add(seg.typeAsString());
            }
        }
        return unknownSegs;
    }

    /**
     * Each open entity gets the segment and this results object and decides itself whether the
     * segment applies.
     */
    void mapEntities(EdiSeg seg) {
        for (EdiEntity ent : curTranEntities) {
            ent.populateFromSeg(seg, this);
        }
    }

    /**
     * Each code entity is stored once in the holder and then passed to every open entity; a null
     * entry is skipped by the holder but still passed to the entities.
     */
    public void addCodeEntities(List<CodeEntity> codeEntities) {
        for (CodeEntity codeEntity : codeEntities) {
            addCodeEntity(codeEntity);
            for (EdiEntity ent : curTranEntities) {
                ent.addCodeEntityForTransaction(codeEntity);
            }
        }

    }

    public void addCodeEntity(CodeEntity codeEntity) {
        if (codeEntity != null) {
            codeEntityHolder.add(codeEntity);
        }
    }

    /**
     * The segment lookups below all search segs through SegMatcher; the flat list is not used.
     */
    public EdiSeg findFirstSegByType(SegmentType... types) {
        return segMatcher.findFirstByType(segs, types);
    }

    public List<EdiSeg> findSegsByType(SegmentType... types) {
        return segMatcher.findByType(segs, types);
    }

    public List<EdiSeg> findSegsByLoopAndType(String loopNumber, SegmentType... types) {
        SegMatchingCriteria filterMeta = new SegMatchingCriteria()
                .inclLoopNumbers(loopNumber)
                .inclSegTypes(types);
        return segMatcher.match(segs, filterMeta);
    }

    public EdiSeg findFirstSegByName(String... names) {
        return segMatcher.findFirstByName(segs, names);
    }

    public EdiSeg findFirstSegByTypeAndQualifier(SegmentType type, EdiQualifier qualifier) {
        SegMatchingCriteria filterConfig = new SegMatchingCriteria()
                .inclSegTypes(type)
                .ediQualifier(qualifier);
        return segMatcher.findFirst(segs, filterConfig);
    }

    /**
     * Throws instead of returning null, for callers that need a segment to exist.
     */
    public EdiSeg getRequiredLastSeg() {
        if (segs.isEmpty()) {
            throw new IllegalStateException("Segs list is empty");
        }
        return segs.get(segs.size() - 1);
    }


    public String segsToString() {
        return EdiSeg.toFormattedStringWithChildren(segs);
    }

    /**
     * Stops at the first issue that finds the list over the cap; the rest are dropped.
     */
    public void addParsingIssues(List<ParsingIssue> issues) {
        for (ParsingIssue issue : issues) {
            if (parsingIssues.size() > MAX_NUMBER_OF_ISSUES_WITHIN_BATCH) {
                break;
            }
            parsingIssues.add(issue);
        }
    }

    /**
     * Returns a new list on each call, in the order the statuses were added.
     */
    public List<ClaimStatus> claimStatuses() {
        return statuses.stream()
                .filter(status -> status instanceof ClaimStatus)
                .map(status -> (ClaimStatus) status)
                .collect(Collectors.toList());
    }

    public void addParsingIssue(ParsingIssue issue) {
        if (parsingIssues.size() <= MAX_NUMBER_OF_ISSUES_WITHIN_BATCH) {
            parsingIssues.add(issue);
        }
    }

}
