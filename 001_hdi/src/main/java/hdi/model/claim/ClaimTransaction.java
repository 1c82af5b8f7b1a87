/*
 * Groups one claim with its providers and an optional explicit billing provider. Reading the claim
 * through claim() always sets the claim's back-reference to this transaction, so lines(),
 * fileInfo() and the creation-time accessors work through a linked claim and return null or an
 * empty list when there is none. prepForPersistence gives each call a fresh ObjectId hex id and
 * creation time, writes the claim's line count into every provider, then prepares each provider.
 * Equality and hash use only id, so instances not yet prepared for persistence all have a null id
 * and compare equal.
 */
package hdi.model.claim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * A grouping for claim and the providers on it.
 * <p>
 * The other entities that a {@link ClaimTransaction} can contain are within the following structure {@link Claim}.
 */
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
@Slf4j
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Accessors(fluent = true, chain = true)
public class ClaimTransaction implements EdiEntity {
    @EdiElt.Exclude
    @JsonIgnore
    @EqualsAndHashCode.Include
    private String id;

    @EdiElt.Exclude
    @JsonIgnore
    @Setter
    @ToString.Exclude
    private List<NormalizedCodeEntity> codeEnts = new ArrayList<>();

    /**
     * Starts at zero with scale 1, not null.
     */
    @JsonIgnore
    @Setter
    private BigDecimal chargeAmount = new BigDecimal("0.0");

    @EdiElt.Exclude
    @JsonIgnore
    @Setter
    private Claim claim;

    // return an empty set instead of null
    @EdiElt.Exclude
    @JsonIgnore
    private Set<OrgOrPerson> providers = new LinkedHashSet<>();
    @JsonIgnore
    @Setter
    private OrgOrPerson billingProvider;

    @LastModifiedDate
    private LocalDateTime updateTimestamp;

    @CreatedDate
    private LocalDateTime createTimestamp;

    public ClaimTransaction() {

    }

    public void addProvider(OrgOrPerson prov) {
        providers.add(prov);
    }

    /**
     * Sets the back-reference on each call, so a claim set through the setter gets linked the
     * first time it is read.
     */
    public Claim claim() {
        if (this.claim != null) {
            this.claim.claimTransaction(this);
        }
        return this.claim;
    }

    public List<ServiceLine> lines() {
        // Falls back to an immutable empty list when there is no claim.
        List<ServiceLine> lines = List.of();
        if (claim() != null) lines = claim().lines();

        return lines;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
    }

    @Override
    public String summaryString() {
        // Reads the field directly, so it needs a claim to be set and does not set the
        // back-reference.
        return claim.summaryString();
    }

    public void prepForPersistence() {
        // Each call makes a new id, so preparing twice replaces the first id.
        id = ObjectId.get().toHexString();

        this.createTimestamp = LocalDateTime.now();

        // Runs before the providers are prepared, so they are persisted with their line count.
        populateProvidersPatientsLineCount();

        for (OrgOrPerson prov : providers) {
            prov.prepForPersistence();
        }
    }

    public OrgOrPerson billingProvider() {
        // A billing provider set through the setter wins; otherwise it is looked up again on every
        // call and not cached.
        if (billingProvider != null) return billingProvider;

        return findBillingProvider();
    }

    private OrgOrPerson findBillingProvider() {
        return ProvidersUtils.findClaimProvider(EntityRole.BILLING_PROVIDER, this);
    }

    public boolean hasClaimOrLineProvider(EntityRole entityRole) {
        // Without lines, only the claim-level provider is checked. With lines, the search stops at
        // the first line whose line or claim provider matches. For example, with three lines where
        // the second has it, it returns true after two steps.
        if (claim() == null || claim().lines() == null || claim().lines().isEmpty()) {
            return ProvidersUtils.findClaimProvider(entityRole, this) != null;
        }

        // iterate over the lines until one with the specified provider is found, or the list is exhausted
        for (ServiceLine line : claim().lines()) {
            OrgOrPerson provider = ProvidersUtils.findLineOrClaimProvider(entityRole, line, this);
            if (provider != null) return true;
        }

        return false;
    }

    private void populateProvidersPatientsLineCount() {
        // Every provider gets the same total. With four lines, each provider's lineCount is 4.
        int count = lines().size();
        for (OrgOrPerson orgOrPerson : providers) {
            orgOrPerson.lineCount(count);
        }
    }

    public FileInfo fileInfo() {
        // With a claim, the value comes from the claim's transaction, so that transaction must be
        // set.
        if (claim() == null) return null;
        return claim().transaction().fileInfo();
    }

    public LocalDateTime getCreationDateTime() {
        if (claim() == null) return null;
        return claim().transaction().getCreationDateTime();
    }

    public LocalTime creationTime() {
        if(claim() == null) return null;
        return claim().transaction().creationTime();
    }
}
