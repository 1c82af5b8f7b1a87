/*
 * Prepares copies of OrgOrPerson and CodeEntity objects so that nested parts exist for later
 * reading. Missing lists get one placeholder element, and a missing address becomes an empty
 * Address. The entity role decides which parts are filled: additional ids, contacts with their
 * numbers, and provider taxonomy. Every list passes through prepList, which always returns a new
 * list, and every code entity passes through prepCodeEnt, which works on a copy.
 */
package hdi.edi.csv;

import static hdi.codeent.PrimaryCodeType.PROVIDER_TAXONOMY;
import static hdi.model.orgperson.EntityRole.ATTENDING;
import static hdi.model.orgperson.EntityRole.BILLING_PROVIDER;
import static hdi.model.orgperson.EntityRole.CUSTODIAL_PARENT;
import static hdi.model.orgperson.EntityRole.OPERATING;
import static hdi.model.orgperson.EntityRole.ORDERING;
import static hdi.model.orgperson.EntityRole.OTHER_OPERATING;
import static hdi.model.orgperson.EntityRole.PAYEE;
import static hdi.model.orgperson.EntityRole.PAYER;
import static hdi.model.orgperson.EntityRole.PURCHASE_SERVICE;
import static hdi.model.orgperson.EntityRole.REFERRING;
import static hdi.model.orgperson.EntityRole.RENDERING;
import static hdi.model.orgperson.EntityRole.SERVICE_FACILITY;
import static hdi.model.orgperson.EntityRole.SUPERVISING;
import static org.apache.commons.lang3.StringUtils.isBlank;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.model.Reference;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.ContactNumber;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CsvUtils {
    static OrgOrPerson prepProvider(ProviderHolder providerHolder, EntityRole entityRole) {
        return prepOrgOrPerson(providerHolder.getProvider(entityRole), entityRole);
    }

    /**
     * A null input becomes a new object with the given role. Otherwise a copy is made, and an
     * existing role wins over the parameter.
     */
    public static OrgOrPerson prepOrgOrPerson(OrgOrPerson orgOrPerson, EntityRole entityRole) {
        if (orgOrPerson == null) {
            orgOrPerson = new OrgOrPerson();
            orgOrPerson.entityRole(entityRole);
        } else {
            orgOrPerson = new OrgOrPerson(orgOrPerson);
            if (orgOrPerson.entityRole() == null) {
                orgOrPerson.entityRole(entityRole);
            }
        }

        if (orgOrPerson.address() == null) {
            orgOrPerson.address(new Address());
        }

        EntityRole role = orgOrPerson.entityRole();
        // These roles get at least one empty Reference in additionalIds.
        if (role.oneOf(PAYER, PAYEE, RENDERING, BILLING_PROVIDER, REFERRING, SERVICE_FACILITY, SUPERVISING, PURCHASE_SERVICE, ORDERING, ATTENDING, OPERATING, OTHER_OPERATING)) {
            prepOrgOrPersonWithAdditionalIds(orgOrPerson);
        }

        if (role.oneOf(PAYER, BILLING_PROVIDER, SERVICE_FACILITY, ORDERING, CUSTODIAL_PARENT)) {
            prepContactInfo(orgOrPerson);
        }

        // The taxonomy is copied, or created, with type PROVIDER_TAXONOMY when it has none.
        if (role.oneOf(BILLING_PROVIDER, RENDERING, ATTENDING)) {
            CodeEntity taxonomy = prepCodeEnt(orgOrPerson.providerTaxonomy(), PROVIDER_TAXONOMY);
            orgOrPerson.providerTaxonomy(taxonomy);
        }

        return orgOrPerson;
    }

    /**
     * After prepList the contacts list has at least one entry. Only the first contact gets a
     * placeholder ContactNumber.
     */
    public static void prepContactInfo(OrgOrPerson orgOrPerson) {
        orgOrPerson.contacts(prepList(orgOrPerson.contacts(), new ContactInfo()));
        ContactInfo contact = orgOrPerson.contacts().get(0);
        contact.contactNumbers(prepList(contact.contactNumbers(), new ContactNumber()));
    }

    private static void prepOrgOrPersonWithAdditionalIds(OrgOrPerson orgOrPerson) {
        orgOrPerson.additionalIds(prepReferenceList(orgOrPerson.additionalIds()));
    }

    public static List<Reference> prepReferenceList(List<Reference> references) {
        return prepList(references, new Reference());
    }

    /**
     * The returned list is always a new ArrayList. obj is added only when the list is empty: null
     * gives [obj], while [a, b] gives a copy [a, b] and obj goes unused.
     */
    public static <T> List<T> prepList(List<T> list, T obj) {
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(list);  // to avoid modifying the original
        }
        if (list.isEmpty()) {
            list.add(obj);
        }
        return list;
    }

    static String codeFromCodeEnt(CodeEntity codeEnt) {
        return codeEnt != null ? codeEnt.code() : null;
    }

    /**
     * The placeholder is built even when the input list is non-empty and it goes unused.
     */
    public static List<CodeEntity> prepCodeEnts(List<CodeEntity> inputCodeEnts, PrimaryCodeType type) {
        CodeEntity codeEnt = prepCodeEnt(null, type);
        return prepList(inputCodeEnts, codeEnt);
    }

    public static CodeEntity prepCodeEnt(CodeEntity codeEnt, PrimaryCodeType type) {
        if (codeEnt == null) {
            codeEnt = new CodeEntity(type);
        } else {
            codeEnt = new CodeEntity(codeEnt);
        }
        if (codeEnt.type() == null) {
            codeEnt.type(type);
        }
        // PROCEDURE codes get at least one modifier, so the list of modifiers always has a first
        // element.
        if (codeEnt.type() == PrimaryCodeType.PROCEDURE) {
            codeEnt.modifiers(prepList(codeEnt.modifiers(), new CodeEntity()));
        }
        return codeEnt;
    }

    /**
     * Splits on commas and strips each field. Empty tokens are skipped and duplicates collapse in
     * first-seen order: " a,,b , a" gives [a, b]. Blank input gives an empty immutable set.
     */
    public static Set<String> stringListToSet(String stringList) {
        if (isBlank(stringList)) {
            return Set.of();
        }
        String[] fields = StringUtils.split(stringList, ',');
        Set<String> fieldSet = new LinkedHashSet<>();
        for (String f : fields) {
            fieldSet.add(StringUtils.strip(f));
        }
        return fieldSet;
    }

}
