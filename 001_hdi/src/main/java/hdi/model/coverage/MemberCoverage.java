package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.EdiTransaction;
import hdi.edi.csv.CsvUtils;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.ClaimOrPayment;
import hdi.model.DateTimePeriod;
import hdi.model.Quantity;
import hdi.model.Reference;
import hdi.model.enumtype.ReferenceType;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.util.CollectionUtils;

import java.time.LocalDate;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * A member (subscriber or dependent) of an 834 transaction with its coverages: the INS segment of
 * loop 2000 and everything nested under it.
 */
@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2000", seg = "INS", desc = "Member with its health coverages")
public class MemberCoverage extends BaseEdiEntity {

  /**
   * Assigned from outside through the setter. It is never taken from EDI.
   */
  @Setter
  @EdiElt.Exclude
  @Prop(isDerived = true, desc = "Unique member identifier assigned by the converter")
  private String id;

  // INS01: Y for the subscriber, N for a dependent
  @EdiElt(seg = "INS", pos = 1)
  private String memberIndicator;

  @EdiElt(seg = "INS", pos = 2)
  private String individualRelationshipCode;

  @EdiElt(seg = "INS", pos = 3)
  private String maintenanceTypeCode;

  @EdiElt(seg = "INS", pos = 4)
  private String maintenanceReasonCode;

  @EdiElt(seg = "INS", pos = 5)
  private String benefitStatusCode;

  // INS06-1
  @EdiElt.Exclude
  @Prop(edi = "INS06-1")
  private String medicarePlanCode;

  // INS06-2
  @EdiElt.Exclude
  @Prop(edi = "INS06-2")
  private String eligibilityReasonCode;

  @EdiElt(seg = "INS", pos = 7)
  private String cobraQualifyingEventCode;

  @EdiElt(seg = "INS", pos = 8)
  private String employmentStatusCode;

  @EdiElt(seg = "INS", pos = 9)
  private String studentStatusCode;

  @EdiElt(seg = "INS", pos = 10)
  private String handicapIndicator;

  // INS12, formatted by INS11
  @EdiElt(seg = "INS", pos = 12)
  private LocalDate deathDate;

  @EdiElt(seg = "INS", pos = 13)
  private String confidentialityCode;

  /**
   * Integer rather than int, so an absent INS17 stays null instead of becoming 0.
   */
  @EdiElt(seg = "INS", pos = 17)
  private Integer birthSequenceNumber;

  /**
   * Lifted out of the REF children. It does not appear in supplementalIdentifiers.
   */
  @Prop(refType = ReferenceType.SUBSCRIBER_IDENTIFIER)
  private String subscriberIdentifier;

  @Prop(refType = ReferenceType.GROUP_OR_POLICY_NUMBER)
  private String memberPolicyNumber;

  @Prop(edi = "REF", objType = ObjType.REFERENCE, desc = "Member supplemental identifiers")
  private List<Reference> supplementalIdentifiers;

  @Prop(edi = "DTP", objType = ObjType.DATE, desc = "Member level dates")
  private List<DateTimePeriod> statusInfoEffectiveDates;

  /**
   * Set only when the results have an open transaction.
   */
  @Prop(masterClass = ClaimOrPayment.class)
  private EdiTransaction transaction;

  @Prop(loop = "1000A", entityRole = EntityRole.PLAN_SPONSOR, objType = ObjType.PARTY)
  private OrgOrPerson sponsor;

  @Prop(loop = "1000B", entityRole = EntityRole.INSURER, objType = ObjType.PARTY)
  private OrgOrPerson insurer;

  @Prop(loop = "1000C", objType = ObjType.TPA)
  private TpaWithAccountInfo tpa;

  @Prop(loop = "2100A", objType = ObjType.MEMBER)
  private Member member;

  /**
   * 2100B carries the member's earlier, incorrect demographics. It is kept apart from 2100A by
   * loop.
   */
  @Prop(loop = "2100B", objType = ObjType.MEMBER)
  private Member incorrectMember;

  /**
   * Only the address of the 2100C party is kept, not the party itself.
   */
  @Prop(loop = "2100C", objType = ObjType.ADDRESS)
  private Address mailingAddress;

  @Prop(loop = "2100D", entityRole = EntityRole.EMPLOYER, objType = ObjType.PARTY)
  private OrgOrPerson employer;

  @Prop(loop = "2100E", entityRole = EntityRole.EDUCATIONAL_INSTITUTION, objType = ObjType.PARTY)
  private OrgOrPerson school;

  @Prop(loop = "2100F", entityRole = EntityRole.CUSTODIAL_PARENT, objType = ObjType.PARTY)
  private OrgOrPerson custodialParent;

  @Prop(loop = "2100G", objType = ObjType.PARTY)
  private List<OrgOrPerson> responsiblePersons;

  @Prop(loop = "2100H", entityRole = EntityRole.DROP_OFF_LOCATION, objType = ObjType.PARTY)
  private OrgOrPerson dropOffLocation;

  @Prop(loop = "2200", edi = "DSB")
  private List<Disability> disabilities;

  @Prop(loop = "2750", objType = ObjType.REPORTING_CATEGORY)
  private List<ReportingCategory> reportingCategories;

  // Last, so that single-file CSV rows of the coverages follow all member columns
  @Prop(loop = "2300", objType = ObjType.HEALTH_COVERAGE)
  private List<HealthCoverage> healthCoverages;

  /**
   * Maps INS, takes the header parties of the transaction and registers this member in the
   * results, which is the only place members are added to them.
   */
  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    // INS06 is excluded from the base mapping because it may be a composite, so it is split
    // separately.
    super.populateFromSegInitial(seg, results);
    populateMedicareStatus(seg.eltByPosition(6));
    // Without results or an open transaction, the member is neither linked to a transaction nor
    // registered.
    if (results != null && results.curTransaction() != null) {
      transaction = results.curTransaction();
      populateHeaderParties(results);
      // Added once per INS, so the members keep their parse order.
      results.memberCoverages().add(this);
    }
  }

  private void populateMedicareStatus(Elt medicareElt) {
    // An absent INS06 leaves both codes null.
    if (medicareElt == null) {
      return;
    }
    // Component 1 is the plan code and component 2 the eligibility reason. A missing component
    // gives null.
    if (medicareElt.eltSet() != null) {
      final Elt planElt = medicareElt.eltSet().eltByPosition(1);
      final Elt reasonElt = medicareElt.eltSet().eltByPosition(2);
      medicarePlanCode = planElt != null ? planElt.stringVal() : null;
      eligibilityReasonCode = reasonElt != null ? reasonElt.stringVal() : null;
    } else {
      // A simple INS06 holds only the plan code, so the reason is left as it was.
      medicarePlanCode = medicareElt.stringVal();
    }
  }

  /**
   * Sponsor (1000A), insurer (1000B) and TPA or broker (1000C) come before the first INS, and
   * split mode keeps them for later chunks; the loop check leaves out the insurers of 2330.
   */
  private void populateHeaderParties(EdiParsingResults results) {
    // All entities of the transaction are scanned, so for each role the last match wins.
    for (EdiEntity ent : results.curTranEntities()) {
      if (ent instanceof TpaWithAccountInfo tpaEnt) {
        tpa = tpaEnt;
      } else if (ent instanceof OrgOrPerson party && StringUtils.startsWith(party.loop(), "1000")) {
        if (party.entityRole() == EntityRole.PLAN_SPONSOR) {
          sponsor = party;
        } else if (party.entityRole() == EntityRole.INSURER) {
          insurer = party;
        }
      }
    }
  }

  @Override
  protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
    if (segEnt instanceof Reference reference) {
      // A repeated subscriber id or policy number overwrites the earlier one. Every other REF is
      // kept in order.
      if (reference.type() == ReferenceType.SUBSCRIBER_IDENTIFIER) {
        subscriberIdentifier = reference.identification();
      } else if (reference.type() == ReferenceType.GROUP_OR_POLICY_NUMBER) {
        memberPolicyNumber = reference.identification();
      } else {
        supplementalIdentifiers = CollectionUtils.addWithInit(supplementalIdentifiers, reference);
      }
    } else if (segEnt instanceof DateTimePeriod dt) {
      statusInfoEffectiveDates = CollectionUtils.addWithInit(statusInfoEffectiveDates, dt);
    } else if (segEnt instanceof Member memberEnt) {
      // Only 2100B goes to incorrectMember. A Member from any other loop becomes the member.
      if (seg.isInLoop("2100B")) {
        incorrectMember = memberEnt;
      } else {
        member = memberEnt;
      }
    } else if (segEnt instanceof OrgOrPerson party) {
      populateParty(seg, party);
    } else if (segEnt instanceof Disability disability) {
      disabilities = CollectionUtils.addWithInit(disabilities, disability);
    } else if (segEnt instanceof HealthCoverage healthCoverage) {
      healthCoverages = CollectionUtils.addWithInit(healthCoverages, healthCoverage);
    }
  }

  /**
   * The parties of the 2100 loops other than the member are told apart by their loop.
   */
  private void populateParty(EdiSeg seg, OrgOrPerson party) {
    // defaultString turns a null loop into "", because a switch on a null String throws. Unknown
    // loops are ignored.
    switch (StringUtils.defaultString(seg.loop())) {
      // the N3/N4 children of the NM1 are mapped before the NM1 itself reaches this entity
      case "2100C" -> mailingAddress = party.address();
      case "2100D" -> employer = party;
      case "2100E" -> school = party;
      case "2100F" -> custodialParent = party;
      // 2100G may repeat, so every responsible person is kept.
      case "2100G" -> responsiblePersons = CollectionUtils.addWithInit(responsiblePersons, party);
      case "2100H" -> dropOffLocation = party;
      default -> {
      }
    }
  }

  @Override
  protected void populateFromDescendantSeg(EdiSeg seg, EdiEntity segEnt, EdiParsingResults results) {
    // N1 of 2750 sits under LS (2700) and LX (2710)
    if (segEnt instanceof ReportingCategory reportingCategory) {
      reportingCategories = CollectionUtils.addWithInit(reportingCategories, reportingCategory);
    }
  }

  /**
   * Fills every missing object and empty list with a placeholder, so each member yields the
   * columns of the header (an empty member), and changes this member in place.
   */
  public void prepForCsv() {
    // The empty member used for the header has no transaction.
    if (transaction == null) {
      transaction = new EdiTransaction();
    }
    // the empty member of the header has no file, yet parsed members carry the file's columns
    if (transaction.fileInfo() == null) {
      // The cast selects the String constructor for the null argument.
      transaction.fileInfo(new FileInfo((String) null));
    }
    // The transaction comes from the parsing results, so these lists are changed on that object
    // for every holder of it.
    transaction.fileEffectiveDates(CsvUtils.prepList(transaction.fileEffectiveDates(), new DateTimePeriod()));
    transaction.controlTotals(CsvUtils.prepList(transaction.controlTotals(), new Quantity()));

    supplementalIdentifiers = CsvUtils.prepReferenceList(supplementalIdentifiers);
    statusInfoEffectiveDates = CsvUtils.prepList(statusInfoEffectiveDates, new DateTimePeriod());

    sponsor = prepParty(sponsor);
    insurer = prepParty(insurer);
    // The TPA is not passed through prepParty, which would create a plain OrgOrPerson instead of a
    // TpaWithAccountInfo.
    if (tpa == null) {
      tpa = new TpaWithAccountInfo();
    }
    prepOrgOrPersonWithAddressAndContacts(tpa);

    if (member == null) {
      member = new Member();
    }
    // Prepared even when just created, so an empty member yields the same columns as a parsed one.
    member.prepForCsv();
    if (incorrectMember == null) {
      incorrectMember = new Member();
    }
    incorrectMember.prepForCsv();

    if (mailingAddress == null) {
      mailingAddress = new Address();
    }
    employer = prepParty(employer);
    school = prepParty(school);
    custodialParent = prepParty(custodialParent);
    responsiblePersons = CsvUtils.prepList(responsiblePersons, new OrgOrPerson());
    // Each responsible person, including a placeholder, gets an address and contacts.
    responsiblePersons.forEach(MemberCoverage::prepOrgOrPersonWithAddressAndContacts);
    dropOffLocation = prepParty(dropOffLocation);

    disabilities = CsvUtils.prepList(disabilities, new Disability());
    reportingCategories = CsvUtils.prepList(reportingCategories, new ReportingCategory());

    healthCoverages = CsvUtils.prepList(healthCoverages, new HealthCoverage());
    // Each coverage is prepared after the list is replaced, so a placeholder coverage is filled as
    // well.
    healthCoverages.forEach(HealthCoverage::prepForCsv);
  }

  /**
   * A missing party becomes an empty one, without a role, so that its columns stay blank.
   */
  static OrgOrPerson prepParty(OrgOrPerson party) {
    // A given party is changed in place and returned. Only a null party is replaced.
    return prepOrgOrPersonWithAddressAndContacts(party != null ? party : new OrgOrPerson());
  }

  /**
   * Gives the party an (empty) address and at least one contact with one number, in place.
   */
  static OrgOrPerson prepOrgOrPersonWithAddressAndContacts(OrgOrPerson orgOrPerson) {
    // An existing address is left untouched.
    if (orgOrPerson.address() == null) {
      orgOrPerson.address(new Address());
    }
    CsvUtils.prepContactInfo(orgOrPerson);
    return orgOrPerson;
  }

}
