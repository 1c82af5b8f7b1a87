/*
 * Builds a party record from EDI segments and prepares it for storage and search.
 * populateFromSegInitial fills names and ids from the party's own segment and keeps that segment's
 * key info. populateFromSeg is then called with later segments and acts only on children of that
 * stored segment: references go to taxId or additionalIds, PRV codes go to providerTaxonomy, and
 * address and contact entities go into their holders. loop(String) must be set before references
 * arrive for the payer-id swap to apply. prepForPersistence then derives the cached display
 * strings and search words from the populated fields.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.VariantType;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.Reference;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ReferenceType;
import hdi.util.CollectionUtils;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Organization or person with demographic data, an address, contact information and additional identifications
 * ({@link Address}, {@link ContactInfo}, {@link Reference}).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class OrgOrPerson extends PartyIdName implements EdiEntity {
    /**
     * Static and shared by every instance; both populate methods use it to fill this class's
     * annotated fields from a segment.
     */
    public static final EdiObjectMapper<OrgOrPerson> mapper = new EdiObjectMapper<>();

    @Prop(edi = "DMG02", variantTypes = {VariantType.MEMBER, VariantType.PERSON_WITH_DEMOGRAPHIC}, tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.MEMBER_COVERAGE})
    private LocalDate birthDate;
    @EdiElt("gender_code")
    @Prop(edi = "DMG03", variantTypes = {VariantType.MEMBER, VariantType.PERSON_WITH_DEMOGRAPHIC}, tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL, TransactionType.MEMBER_COVERAGE})
    private GenderType gender;
    /**
     * One instance that every address segment is merged into; see populateAddress.
     */
    @Prop(objType = ObjType.ADDRESS)
    private Address address;

    /**
     * Never serialized; only copied by the copy constructor and tokenized into search words.
     */
    @JsonIgnore
    private String taxonomyCode;
    /**
     * Parsing sets it through setProviderTaxonomy, which keeps only code entities whose subtype is
     * PROVIDER_TAXONOMY.
     */
    @Prop(
            edi = "PRV",
            desc = "Provider's specialty information (taxonomy). Populated only for billing, rendering, operating providers.",
            codeLookupQuery = "type=PROVIDER_TAXONOMY",
            objType = ObjType.CODE, tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL}, variantTypes = VariantType.PROVIDER)
    @EdiElt.Exclude
    @ToString.Exclude
    private CodeEntity providerTaxonomy;

    @Prop(objType = ObjType.CONTACT_INFO)
    private List<ContactInfo> contacts;

    /**
     * Holds references other than tax, EIN and SSN ones, which addAdditionalId stores in taxId
     * instead. The first entry is the last fallback in identifierWithLabel.
     */
    @Prop(desc = "Other identifications", edi = "REF", objType = ObjType.REFERENCE)
    private List<Reference> additionalIds;

    /**
     * Recomputed only by prepForPersistence, so it goes stale if the id or name change later.
     */
    @JsonIgnore
    @ToString.Exclude
    private String idName; // cached identifier and name
    @JsonIgnore
    @ToString.Exclude
    private String idNameRole; // cached identifier, name and role
    /**
     * Starts empty and is replaced as a whole by prepForPersistence.
     */
    @JsonIgnore
    @EdiElt.Exclude
    @ToString.Exclude
    private Set<String> searchWords = new HashSet<>();

    @JsonIgnore
    @EdiElt.Exclude
    private int lineCount = 0;

    /**
     * Key info of the segment that opened this party, kept by populateFromSegInitial.
     * populateFromSeg tests parenthood against it. No getter is generated, and it is neither
     * persisted nor serialized.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @ToString.Exclude
    protected EdiSeg seg;

    /**
     * Loop id set via loop(String); addAdditionalId checks it for the 1000A payer case.
     */
    @EdiElt.Exclude
    @Transient
    @JsonIgnore
    private String loop;

    /**
     * Shortcut for organizations: entity type BUSINESS and no first name.
     */
    public OrgOrPerson(EntityRole role, IdentificationType idType, String id, String name) {
        this(role, EntityType.BUSINESS, idType, id, name, null);
    }

    public OrgOrPerson(
            EntityRole role,
            EntityType entityType,
            IdentificationType idType,
            String id,
            String name,
            String firstName) {
        this.entityRole = role;
        this.entityType = entityType;
        this.identificationType = idType;
        this.identifier = id;
        this.lastNameOrOrgName = name;
        this.firstName = firstName;
    }

    /**
     * Copies field by field. Address, contacts and additionalIds end up as the same object
     * references, and taxIdType, searchWords and seg keep their initial values.
     */
    public OrgOrPerson(OrgOrPerson anotherOrgOrPerson) {
        this.entityRole = anotherOrgOrPerson.entityRole;
        this.entityType = anotherOrgOrPerson.entityType;
        this.identificationType = anotherOrgOrPerson.identificationType;
        this.identifier = anotherOrgOrPerson.identifier;
        this.taxId = anotherOrgOrPerson.taxId;
        this.lastNameOrOrgName = anotherOrgOrPerson.lastNameOrOrgName;
        this.firstName = anotherOrgOrPerson.firstName;
        this.middleName = anotherOrgOrPerson.middleName;
        this.birthDate = anotherOrgOrPerson.birthDate;
        this.gender = anotherOrgOrPerson.gender;
        this.address = anotherOrgOrPerson.address;
        this.taxonomyCode = anotherOrgOrPerson.taxonomyCode;
        this.providerTaxonomy = anotherOrgOrPerson.providerTaxonomy;
        this.contacts = anotherOrgOrPerson.contacts;
        this.additionalIds = anotherOrgOrPerson.additionalIds;
        this.idName = anotherOrgOrPerson.idName;
        this.idNameRole = anotherOrgOrPerson.idNameRole;
        this.lineCount = anotherOrgOrPerson.lineCount;
        this.loop = anotherOrgOrPerson.loop;
    }

    /**
     * Returns the displayed id, not the raw field, so it can be the tax id or the first additional
     * id when identifier is null; primaryIdentifier returns the raw field.
     */
    @Override
    public String identifier() {
        var idWithLabel = identifierWithLabel();
        return idWithLabel.id();
    }

    public String primaryIdentifier() {
        return identifier;
    }

    /**
     * Chooses which id to display along with a label describing its type - which might not be the NPI id.
     *
     * @return Pair of the actual identifier and a String defining its "type", used to properly display this identifier.
     */
    public IdWithLabel identifierWithLabel() {
        String id = identifier;
        String label = friendlyIdType();
        if (id == null && taxId != null) {
            id = taxId;
            label = ReferenceType.TAX_ID.desc();
        }
        // Example: identifier and taxId are both null, and additionalIds holds one reference with
        // no type and identification "A1"; the result is ("A1", "ID"). If every source is empty,
        // the id stays null and the label comes from friendlyIdType.
        if (id == null && additionalIds != null && !additionalIds.isEmpty()) {
            Reference ref = additionalIds.get(0);
            id = ref.identification();
            if (ref.type() != null) {
                label = ref.type().desc();
            } else {
                label = "ID";
            }
        }
        return new IdWithLabel(id, label);
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        // The order matters: super fills the base name and id fields first, then this class's
        // mapper fills the demographic fields.
        super.populateFromSegInitial(seg, ediParsingResults);
        mapper.populate(this, seg);
        // For the billing provider, PRV siblings under the same parent that come earlier in the
        // transaction supply the taxonomy. Each one is passed setProviderTaxonomy in list order,
        // so a later qualifying code replaces an earlier one.
        if (entityRole == EntityRole.BILLING_PROVIDER) {
            EdiSeg parent = seg.parentSeg();
            if (parent != null) {
                List<EdiSeg> prvSegs = parent.findChildSegs(SegmentType.PRV);
                for (EdiSeg prvSeg : prvSegs) {
                    if (seg.indexWithinTran() > prvSeg.indexWithinTran()) {
                        prvSeg.codeEntityConsumer(this::setProviderTaxonomy);
                    }
                }
            }
        }
        // This must run before any populateFromSeg call, because that method dereferences
        // this.seg.
        this.seg = EdiSeg.cloneKeySegInfo(seg);
    }

    @Override
    public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
        var segEnt = seg.entity();
        // Segments that are not children of this party's own segment are ignored.
        if (this.seg.isParentOf(seg)) {
            if (seg.isInType(SegmentType.DMG, SegmentType.PRV, SegmentType.REF)) {
                // References whose segment name ends with one of these id suffixes go through
                // addAdditionalId; any other DMG, PRV or REF segment is mapped onto fields.
                if (segEnt instanceof Reference reference &&
                        StringUtils.endsWithAny(
                                seg.name(),
                                "additional_identification",
                                "additional_payer_identification",
                                "additional_identification",
                                "tax_identification",
                                "upin_license_information",
                                "secondary_identification",
                                "secondary_identifier")) {
                    addAdditionalId(reference);
                } else {
                    mapper.populate(this, seg);
                    // Rendering, attending and assistant-surgeon providers take their taxonomy
                    // from their own child PRV; the billing provider's comes from
                    // populateFromSegInitial.
                    if (seg.isInType(SegmentType.PRV) &&
                            entityRole.oneOf(EntityRole.RENDERING, EntityRole.ATTENDING, EntityRole.ASSISTANT_SURGEON)) {
                        seg.codeEntityConsumer(this::setProviderTaxonomy);
                    }
                }
            } else if (segEnt instanceof Address addr) {
                populateAddress(addr);
            } else if (segEnt instanceof ContactInfo contactInfo) {
                populateContacts(contactInfo);
            }
        }
    }

    public void addAdditionalId(Reference reference) {
        // Tax-type references overwrite taxId and taxIdType, so the last one wins. They are never
        // added to additionalIds, so findIdByType cannot return them.
        if (reference.type() == ReferenceType.TAX_ID || reference.type() == ReferenceType.EIN || reference.type() == ReferenceType.SSN) {
            this.taxId = reference.identification();
            this.taxIdType = reference.type();
        } else {
            this.additionalIds = CollectionUtils.addWithInit(this.additionalIds, reference);
        }

        // for the payer in loop 1000A, the payer identification number replaces the identifier
        if (reference.type() == ReferenceType.PAYER_IDENTIFICATION_NUMBER &&
                entityRole == EntityRole.PAYER &&
                identificationType == IdentificationType.PAYOR_ID &&
                StringUtils.startsWithIgnoreCase(loop, "1000A")
        ) {
            // loop is null until loop(String) is called, and startsWithIgnoreCase then yields
            // false, so this replacement needs the loop set first.
            this.identifier = reference.identification();
        }
    }

    protected void populateContacts(ContactInfo contactInfo) {
        this.contacts = CollectionUtils.addWithInit(this.contacts, contactInfo);
    }

    protected void populateAddress(Address addr) {
        // populate address - multiple producers, just need to make sure have one instance
        if (address == null) {
            address = new Address();
        }
        address.populate(addr);
    }

    public void setProviderTaxonomy(CodeEntity codeEntity) {
        // Codes of any other subtype are ignored, and the current taxonomy stays in place.
        if (codeEntity.subType().equals(ReferenceType.PROVIDER_TAXONOMY)) {
            this.providerTaxonomy = codeEntity;
        }
    }

    public String friendlyIdType() {
        // Falls back to "ID" when there is no identification type or it has no short description.
        String idTypeS = "ID";
        if (identificationType() != null && identificationType().shortDesc() != null) {
            idTypeS = identificationType().shortDesc();
        }
        return idTypeS;
    }

    public CodeEntity providerTaxonomy() {
        return providerTaxonomy;
    }

    public void prepForPersistence() {
        // Call this after all segments are applied, because later changes do not update the three
        // caches. createSearchWords reads entityRole.desc(), so entityRole must be set.
        idName = getIdAndName();
        idNameRole = prepIdAndNameAndRole();
        searchWords = createSearchWords();
    }

    private Set<String> createSearchWords() {
        var searchWords = SearchWordsUtils.tokenizeTextFields(
                lastNameOrOrgName, firstName, identifier, entityRole.desc(),
                entityRole.shortDesc(), taxonomyCode, taxId, gender != null ? gender.desc() : null
        );
        if (identifier != null) {
            var prefix = SearchWordsPrefix.ID;
            // The identifier is added again as a prefixed word: NPI-prefixed for NPI ids and
            // ID-prefixed otherwise, in addition to going through tokenizeTextFields.
            if (identificationType == IdentificationType.NPI) {
                prefix = SearchWordsPrefix.NPI;
            }
            SearchWordsUtils.addWordWithPrefix(searchWords, prefix, identifier);
        }
        if (address != null) {
            searchWords.addAll(address.prepSearchWords());
        }
        if (providerTaxonomy != null) {
            searchWords.addAll(providerTaxonomy.prepSearchWords());
        }
        if (additionalIds != null) {
            // Additional ids are added whole, without tokenizing.
            searchWords.addAll(additionalIds.stream().map(Reference::identification).collect(Collectors.toSet()));
        }
        if (contacts != null) {
            for (var contactInfo : contacts) {
                searchWords.addAll(contactInfo.prepSearchWords());
            }
        }
        return searchWords;
    }

    @Override
    public void loop(String loop) {
        this.loop = loop;
    }

    /**
     * Never returns null. The empty List.of() is immutable, so add contacts through addContact,
     * not through the returned list; a non-null field is returned as the live list.
     */
    public List<ContactInfo> contacts() {
        if (contacts == null) {
            return List.of();
        }
        return contacts;
    }

    /**
     * Returns the first match in list order, or null when there is none or the list is unset.
     */
    public String findIdByType(ReferenceType type) {
        if (additionalIds == null) {
            return null;
        }
        for (Reference id : additionalIds) {
            if (id.type() == type) {
                return id.identification();
            }
        }
        return null;
    }

    public void addContact(ContactInfo contactInfo) {
        if (this.contacts == null) {
            this.contacts = new ArrayList<>();
        }
        this.contacts.add(contactInfo);
    }

    /**
     * A tax id given without a type is recorded as an EIN.
     */
    @Override
    public PartyIdName taxId(String taxId) {
        taxId(ReferenceType.EIN, taxId);
        return this;
    }

    public PartyIdName taxId(ReferenceType taxIdType, String taxId) {
        this.taxIdType = taxIdType;
        this.taxId = taxId;
        return this;
    }
}
