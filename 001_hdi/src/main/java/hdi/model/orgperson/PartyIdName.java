/*
 * Holds the role, type, identifier and name parts of an EDI party filled from NM1 or N1 segments,
 * and formats them for display. Equality uses only the role, the identifier and the last or
 * organization name. The formatting methods call identifier(), which a subclass may override;
 * getIdAndNameAndRoleDesc is the exception and reads the field directly.
 */
package hdi.model.orgperson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.enumtype.IdentificationType;
import hdi.model.enumtype.ReferenceType;
import hdi.util.FormattingUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * POJO that represents an organization or person with id and names, without address and contact information.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Data
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class PartyIdName implements EdiEntity {
    @Prop(edi = {"NM101", "N101"}, codeLookupQuery = "type=X12_ENTITY_IDENTIFIER_CODE", isRequired = true)
    @EdiElt("entity_identifier_code")
    @EqualsAndHashCode.Include
    protected EntityRole entityRole;
    @EdiElt("entity_type_qualifier")
    @Prop(edi = "NM102", desc = "Type of this entity: 'BUSINESS' for organization, 'INDIVIDUAL' for person", isRequired = true)
    protected EntityType entityType;
    @Prop(edi = {"NM108", "N103"}, desc = "Identification type, e.g., NPI or EIN. This is a qualifier code translated to a string constant (enum)")
    @EdiElt("identification_code_qualifier")
    protected IdentificationType identificationType;
    // several element names carry the identifier
    @EdiElt({
            "identification_code", "identifier", "id_code", "Payer_Identifier", "corrected_priority_payer_id", "cob_carrier_identifier",
            "corrected_insurer_identifier"
    })
    @Prop(edi = {"NM109", "N104"})
    @EqualsAndHashCode.Include
    protected String identifier;
    /**
     * Excluded from element mapping; filled from tax, SSN or EIN references.
     */
    @EdiElt.Exclude
    @Prop(refType = {ReferenceType.TAX_ID, ReferenceType.SSN, ReferenceType.EIN})
    protected String taxId;
    /**
     * Records which of those reference types supplied taxId.
     */
    @JsonIgnore
    protected ReferenceType taxIdType;
    // populate with N102
    @EdiElt(
            pos = 3,
            seg = "NM1")
    @Prop(edi = {"NM103", "N102"}, desc = "Organization name or person last name")
    @EqualsAndHashCode.Include
    protected String lastNameOrOrgName;
    @EdiElt(
            pos = 4,
            seg = "NM1")
    protected String firstName;
    @EdiElt(
            pos = 5,
            seg = "NM1")
    protected String middleName;

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        mapper.populate(this, seg);
        // Only NM102 is mapped to entityType, so parties read from N1 are set to organizations
        // here.
        if (seg.isInType(SegmentType.N1)) {
            entityType = EntityType.BUSINESS;
        }
    }

    /**
     * Mapping target for element 2 of N1; the name goes into lastNameOrOrgName.
     */
    @EdiElt(
            pos = 2,
            seg = "N1")
    public PartyIdName name(String name) {
        this.lastNameOrOrgName = name;
        return this;
    }

    @JsonIgnore
    public String getIdAndName() {
        String nm = "";
        // Example: id "123" and name "ACME" combine as the id, then " - ", then the name.
        nm = FormattingUtils.concat(nm, identifier(), "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        return nm;
    }

    @JsonIgnore
    public String getIdAndNameAndRoleDesc() {
        String nm = "";
        nm = FormattingUtils.concat(nm, identifier, "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        // Uses the raw identifier field and the role's long description, while
        // prepIdAndNameAndRole uses identifier() and the short description. Both need a non-null
        // entityRole.
        nm = FormattingUtils.concat(nm, entityRole.desc(), " (", ")");
        return nm;
    }

    protected String prepIdAndNameAndRole() {
        String nm = "";
        nm = FormattingUtils.concat(nm, identifier(), "");
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, " - ");
        nm = FormattingUtils.concat(nm, entityRole.shortDesc(), " (", ")");
        return nm;
    }

    public String fullName() {
        String nm = "";
        // The order is last name, then first name after ", ", then middle name after a space; for
        // example, "DOE", "JANE" and "A" give "DOE, JANE A".
        nm = FormattingUtils.concat(nm, lastNameOrOrgName, "");
        nm = FormattingUtils.concat(nm, firstName, ", ");
        nm = FormattingUtils.concat(nm, middleName, " ");
        return nm;
    }

    /**
     * Conventional setter alongside the fluent entityRole(...) accessor.
     */
    public void setEntityRole(EntityRole entityRole) {
        this.entityRole = entityRole;
    }

    /**
     * The id chosen for display, paired with a label naming its type.
     */
    public record IdWithLabel(String id, String label) {
    }

}
