/*
 * Validates a party, an organisation or a person, according to its entity role and collects issues
 * in a new list on each call. Both public entry points first require an entity role and return
 * early without one, since every later rule branches on that role. On claim transactions, provider
 * roles go through validate837Provider. That method requires identifier, identification type and
 * name, then allows or forbids taxonomy, address and contacts by role.
 */
package hdi.edi.validation;

import hdi.FieldNames;
import hdi.edi.parser.TransactionType;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.util.ArrayList;
import java.util.List;

public class PartyValidator extends BaseValidator implements FieldNames {

  public List<ValidationIssue> validate(OrgOrPerson party, TransactionType transactionType) {
    return validate(party, transactionType, null);
  }

  public List<ValidationIssue> validate(OrgOrPerson party, TransactionType transactionType, ParentType parentType) {

    List<ValidationIssue> issues = new ArrayList<>();

    // The returned list then holds only the REQUIRED issue for entityRole.
    if (! validateEntityRole(issues, party)) return issues; // no point moving further as we could have NPEs

    checkRequired(issues, "entityType", party.entityType());

    EntityRole entityRole = party.entityRole();

    if (transactionType.isClaim()) {
      if (entityRole.isProvider() ) {
        // all 837 providers fall under all encompassing rule
        issues.addAll( validate837Provider(party, transactionType) );
      }
    }

    // Submitters need contacts on any transaction type, claim or not.
    if (entityRole.oneOf(EntityRole.SUBMITTER)) {
      checkRequired(issues, "contacts", party.contacts());
    }

    return issues;

  }

  private boolean validateEntityRole(List<ValidationIssue> issues, OrgOrPerson party) {
    // checkRequired returns the issue it just added, or null when the role is present.
    ValidationIssue issue = checkRequired(issues, "entityRole", party.entityRole());
    return issue == null; // if we have a problem then return false
  }

  private void validatePartyWithRequiredAddressAndTaxId(List<ValidationIssue> issues, OrgOrPerson party) {

  }

  private void validatePatientOrSubscriber(List<ValidationIssue> issues, OrgOrPerson party) {

  }

  private void validateBusinessWithRequiredAddress(List<ValidationIssue> issues, OrgOrPerson party) {

  }

  private void validateBusinessWithRequiredAddressNoName(List<ValidationIssue> issues, OrgOrPerson party) {

  }

  public List<ValidationIssue> validate837Provider(OrgOrPerson party, TransactionType tranType) {

    List<ValidationIssue> issues = new ArrayList<>();

    if (! validateEntityRole(issues, party)) return issues; // no point moving further as we could have NPEs

    checkRequired(issues, "entityType", party.entityType());

    EntityRole entityRole = party.entityRole();

    validateName(issues, party);

    // Only rendering and attending providers may carry a taxonomy.
    if (! entityRole.oneOf(EntityRole.RENDERING, EntityRole.ATTENDING)) {
      checkNotAllowed(issues, "taxonomy", party.providerTaxonomy());
    }

    // For example, an ATTENDING provider with an address gets NOT_ALLOWED, one without an address
    // gets nothing, and an ORDERING provider without an address gets REQUIRED.
    if (entityRole.oneOf(EntityRole.ORDERING, EntityRole.SERVICE_FACILITY)) {
      checkRequired(issues, "address", party.address());
    }
    else {
      checkNotAllowed(issues, "address", party.address());
    }

    // Only ordering providers may have contacts, and even for them contacts are optional.
    if (! entityRole.oneOf(EntityRole.ORDERING)) {
      checkNotAllowed(issues, "contacts", party.contacts());
    }
    validateContacts(issues, party.contacts());

    return issues;

  }

  private void validateContacts(List<ValidationIssue> issues, List<ContactInfo> contacts) {

  }

  private void validateNameOnlyWithOptionalTaxonomy(List<ValidationIssue> issues, OrgOrPerson party) {

  }

  /**
   * The string names passed here become the field names reported on each issue.
   */
  private void validateName(List<ValidationIssue> issues, OrgOrPerson party) {
    checkRequired(issues, "identifier", party.identifier());
    checkRequired(issues, "identificationType", party.identificationType());
    checkRequired(issues, "lastNameOrOrgName", party.lastNameOrOrgName());
  }


  private ValidationIssue createIssue(IssueType issueType, String fieldName, OrgOrPerson party) {
    return null;
  }

}
