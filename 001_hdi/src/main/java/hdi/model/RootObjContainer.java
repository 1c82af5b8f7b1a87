/*
 * Turns EdiParsingResults into the object returned by the API parsing endpoints. It holds either
 * only the raw segments as a JSON array, or the parsed entity lists, each prepared for API output,
 * plus segments when there is no current transaction or its type is not an object model.
 * Containers from several parses can be merged with add, which joins the lists and sums the Counts
 * snapshots. clear empties the data but keeps counts, so running totals survive until
 * clearWithCounts. getRootEntityTransactionType and getOneOfRootEntities check claims first, then
 * payments, then coverages.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import hdi.edi.EdiTransaction;
import hdi.edi.ediwriter.EdiGen999;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;
import hdi.edi.parserhelper.EdiSegJsonConverter;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.coverage.MemberCoverage;
import hdi.model.payment.Payment;
import hdi.model.payment.ProviderAdjustment;
import hdi.model.status.ClaimStatus;
import hdi.model.status.ReceiverProviderClaimStatus;
import hdi.util.CollectionUtils;

import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * A class which would be returned by the API parsing endpoints. Intended to make it easy to quickly get
 * whatever json objects have been parsed, as well as some parsing metadata information.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Slf4j
@Accessors(fluent = true)
@Getter
public class RootObjContainer {
    /**
     * One static converter, shared by every container, turns segments into JSON in both branches
     * of fromParsingResults.
     */
    static final EdiSegJsonConverter jsonConverter = new EdiSegJsonConverter();

    private List<RootObj> rootObjs;

    private List<Claim> claims;

    private List<Payment> payments;

    private List<ProviderAdjustment> providerAdjustments;

    private List<MemberCoverage> coverages;

    // claim status entities
    private List<ReceiverProviderClaimStatus> statuses;

    /**
     * Filled in segments mode, or in entity mode when no object-model transaction is current, so
     * it can sit next to the entity lists.
     */
    private ArrayNode segments;

    /**
     * Stays null until genAckEdi runs, so NON_NULL leaves it out of the JSON.
     */
    private String ackEdi;

    /**
     * Holds the size of the segment list from the parse, not a count of transactions; add does not
     * merge it and clear sets it to zero.
     */
    @JsonIgnore
    private int tranCount;

    /**
     * A snapshot that is not refreshed when the lists change; fromParsingResults fills it and add
     * sums it.
     */
    @JsonIgnore
    private Counts counts = new Counts();

    @JsonIgnore
    private List<EdiTransaction> ediTransactions;

    @JsonIgnore
    private final EdiGen999 ediGen = new EdiGen999();

    private List<ParsingIssue> parsingIssues;

    /**
     * A null asSegments counts as false. An empty source list leaves its field null, so NON_NULL
     * omits it from the response instead of writing an empty array.
     */
    public static RootObjContainer fromParsingResults(EdiParsingResults ediParsingResults, Boolean asSegments) {
        RootObjContainer parsingResponse = new RootObjContainer();

        if (asSegments != null && asSegments) {
            parsingResponse.segments = jsonConverter.convert(ediParsingResults.segs());
        } else {
            if (!ediParsingResults.rootObjs().isEmpty()) {
                parsingResponse.rootObjs = ediParsingResults.rootObjs();
            }

            if (!ediParsingResults.claimTransactions().isEmpty()) {
                // Claim transactions that carry no claim map to null and are filtered out, so the
                // claim list can be shorter than the transaction list.
                parsingResponse.claims = ediParsingResults.claimTransactions()
                        .stream()
                        .map(RootObjContainer::claimTranToClaimForAPI)
                        .filter(Objects::nonNull)
                        .toList();
            }

            if (!ediParsingResults.payments().isEmpty()) {
                parsingResponse.payments = ediParsingResults.payments();
                // The list from the parsing results is stored as is, so prepForApi changes the
                // same Payment objects the results hold.
                parsingResponse.payments.forEach(Payment::prepForApi);
            }

            if (!ediParsingResults.memberCoverages().isEmpty()) {
                parsingResponse.coverages = ediParsingResults.memberCoverages();
            }

            if (!ediParsingResults.providerAdjustments().isEmpty()) {
                parsingResponse.providerAdjustments = ediParsingResults.providerAdjustments();
                parsingResponse.providerAdjustments.forEach(ProviderAdjustment::prepForApi);
            }

            if (!ediParsingResults.statuses().isEmpty()) {
                parsingResponse.statuses = ediParsingResults.statuses();

                // cleanup fields just like we do for the claims
                for (ReceiverProviderClaimStatus status : parsingResponse.statuses) {
                    // Only ClaimStatus entries are prepared; any other ReceiverProviderClaimStatus
                    // passes through unchanged.
                    if (status instanceof ClaimStatus claimStatus) {
                        claimStatus.prepForApi();
                    }
                }
            }

            // include the segments when there is no current transaction or it's a segment only transaction
            if (ediParsingResults.curTransaction() == null ||
                    !ediParsingResults.curTransaction().transactionType().isObjectModel()) {
                parsingResponse.segments = jsonConverter.convert(ediParsingResults.segs());
            }
        }

        parsingResponse.ediTransactions = ediParsingResults.ediTransactions();
        // With 40 parsed segments, tranCount becomes 40.
        parsingResponse.tranCount = ediParsingResults.segs().size();

        // Must run after every list is assigned, because getCounts reads the fields that are set
        // at this point.
        parsingResponse.counts = parsingResponse.getCounts();
        if (ediParsingResults.parsingIssues() != null && !ediParsingResults.parsingIssues().isEmpty()) {
            parsingResponse.parsingIssues = ediParsingResults.parsingIssues();
        }
        return parsingResponse;
    }

    public void genAckEdi() {
        // ediTransactions must be set first, by fromParsingResults or add; the result replaces any
        // earlier ackEdi.
        ackEdi = ediGen.gen999(ediTransactions);
    }

    /**
     * Each list is joined through addAllWithInit, and segments is created only when the other
     * container has some. Counts are added from the other container's counts field, not recounted.
     * For example, claimCount 3 plus claimCount 2 gives 5.
     */
    public void add(RootObjContainer anotherHolder) {
        rootObjs = CollectionUtils.addAllWithInit(rootObjs, anotherHolder.rootObjs);
        payments = CollectionUtils.addAllWithInit(payments, anotherHolder.payments);
        providerAdjustments = CollectionUtils.addAllWithInit(providerAdjustments, anotherHolder.providerAdjustments);
        claims = CollectionUtils.addAllWithInit(claims, anotherHolder.claims);
        coverages = CollectionUtils.addAllWithInit(coverages, anotherHolder.coverages);
        statuses = CollectionUtils.addAllWithInit(statuses, anotherHolder.statuses);
        ediTransactions = CollectionUtils.addAllWithInit(ediTransactions, anotherHolder.ediTransactions);
        parsingIssues = CollectionUtils.addAllWithInit(parsingIssues, anotherHolder.parsingIssues);

        if (anotherHolder.segments != null) {
            if (segments == null) segments = JsonNodeFactory.instance.arrayNode();
            segments.addAll(anotherHolder.segments);
        }
        counts = counts.withCounts(anotherHolder.counts);
    }

    @JsonIgnore
    public boolean isEmpty() {
        // rootObjs and ackEdi play no part here, so a container holding only those still counts as
        // empty.
        return (claims == null || claims.isEmpty()) &&
                (payments == null || payments.isEmpty()) &&
                (coverages == null || coverages.isEmpty()) &&
                (providerAdjustments == null || providerAdjustments.isEmpty()) &&
                (statuses == null || statuses.isEmpty()) &&
                (segments == null || segments.isEmpty()) &&
                (ediTransactions == null || ediTransactions.isEmpty()) &&
                (parsingIssues == null || parsingIssues.isEmpty());
    }

    /**
     * counts and ackEdi are kept, which lets totals build up across batches.
     */
    public void clear() {
        claims = null;
        payments = null;
        providerAdjustments = null;
        coverages = null;
        statuses = null;
        segments = null;
        parsingIssues = null;
        ediTransactions = null;
        rootObjs = null;

        tranCount = 0;
    }

    public void clearWithCounts() {
        clear();
        clearCounts();
    }

    /**
     * Prepares the claim in place. It returns null when there is no claim so the stream filter in
     * fromParsingResults can drop it.
     */
    public static Claim claimTranToClaimForAPI(ClaimTransaction claimTransaction) {
        Claim claim = claimTransaction.claim();

        if (claim == null) return null;

        claim.prepForApi();
        return claim;
    }

    @JsonIgnore
    public Counts getCounts() {
        // Built from the current fields, with a null list counted as zero; tranCount is taken from
        // the field as it is.
        return new Counts(tranCount, claims != null ? claims.size() : 0, payments != null ? payments.size() : 0,
                coverages != null ? coverages.size() : 0, statuses != null ? statuses.size() : 0,
                providerAdjustments != null ? providerAdjustments.size() : 0);
    }

    public record Counts(
            int tranCount,
            int claimCount,
            int paymentCount,
            int coverageCount,
            int statusCount,
            int providerAdjustmentCount) {
        public Counts() {
            this(0, 0, 0, 0, 0, 0);
        }

        /**
         * Adds the two records field by field. For example, (10,2,0,1,0,0) with (5,1,3,0,0,0)
         * gives (15,3,3,1,0,0).
         */
        public Counts withCounts(Counts anotherCountsObj) {
            return new Counts(
                    tranCount + anotherCountsObj.tranCount,
                    claimCount + anotherCountsObj.claimCount,
                    paymentCount + anotherCountsObj.paymentCount,
                    coverageCount + anotherCountsObj.coverageCount,
                    statusCount + anotherCountsObj.statusCount,
                    providerAdjustmentCount + anotherCountsObj.providerAdjustmentCount
            );
        }
    }

    @JsonIgnore
    public TransactionType getRootEntityTransactionType() {
        // Claims and payments in one container are rejected. For claims, only the first claim's
        // transaction type is returned.
        if (containsClaims() && containsPayments()) {
            throw new IllegalTransactionException("The input cannot contain both 837 and 835 transactions");
        }

        if (containsPayments()) return TransactionType.PAYMENT;
        if (containsClaims()) return claims.get(0).transactionType();
        if (coverages != null && !coverages.isEmpty()) return TransactionType.MEMBER_COVERAGE;

        throw new IllegalTransactionException("The input must contain only 837, 835 or 834 transactions");
    }

    private boolean containsClaims() {
        return claims != null && !claims.isEmpty();
    }

    private boolean containsPayments() {
        return payments != null && !payments.isEmpty();
    }

    public boolean containsParsingIssues() {
        return parsingIssues != null && !parsingIssues.isEmpty();
    }

    @JsonIgnore
    public List<?> getOneOfRootEntities() {
        if (containsClaims()) return claims;

        if (containsPayments()) return payments;

        if (coverages != null && !coverages.isEmpty()) return coverages;

        // Statuses and provider adjustments are never returned here, so a container holding only
        // those reaches this throw.
        throw new IllegalTransactionException("Did not parse any claims, payments, members, or statuses");
    }

    public void clearCounts() {
        this.counts = new Counts();
    }
}
