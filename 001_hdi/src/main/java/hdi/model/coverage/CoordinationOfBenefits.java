/*
 * Models one COB loop. COB elements are mapped by position, while COB04 is split by hand into
 * service type codes. Child REF, DTP and party entities are sent to fields by their runtime type,
 * date type or role. Before CSV output, prepForCsv fills gaps with placeholders, using the party
 * helpers of MemberCoverage.
 */
package hdi.model.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.csv.CsvUtils;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.DateTimePeriod;
import hdi.model.Reference;
import hdi.model.enumtype.DateType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PayerRespSequenceType;
import hdi.util.CollectionUtils;

import java.time.LocalDate;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Coordination of benefits of a health coverage: the COB segment of loop 2320 with its ids, dates
 * and the related entities of loop 2330.
 */
@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2320", seg = "COB")
public class CoordinationOfBenefits extends BaseEdiEntity {

  /**
   * COB01 is converted to the payer sequence enum.
   */
  @EdiElt(seg = "COB", pos = 1)
  @Prop(edi = "COB01")
  private PayerRespSequenceType payerResponsibility;

  /**
   * COB02, kept as text.
   */
  @EdiElt(seg = "COB", pos = 2)
  private String memberGroupOrPolicyNumber;

  // 1 coordination of benefits, 5 unknown, 6 no coordination of benefits
  @EdiElt(seg = "COB", pos = 3)
  private String coordinationOfBenefitsCode;

  // COB04 components
  @EdiElt.Exclude
  @Prop(edi = "COB04", objType = ObjType.STRING)
  private List<String> serviceTypeCodes;

  /**
   * Every REF child is appended in arrival order, whatever its qualifier.
   */
  @Prop(edi = "REF", objType = ObjType.REFERENCE, desc = "Additional coordination of benefits identifiers")
  private List<Reference> additionalIds;

  /**
   * Set only by a DTP of type COB_FROM; a later one overwrites an earlier one.
   */
  @Prop(dateType = DateType.COB_FROM)
  private LocalDate dateFrom;

  /**
   * Set only by a DTP of type COB_TO; a later one overwrites an earlier one.
   */
  @Prop(dateType = DateType.COB_TO)
  private LocalDate dateTo;

  /**
   * A 2330 party with role INSURER; if several arrive, the last one is kept.
   */
  @Prop(loop = "2330", entityRole = EntityRole.INSURER, objType = ObjType.PARTY)
  private OrgOrPerson insurer;

  /**
   * A 2330 party with role EMPLOYER; if several arrive, the last one is kept.
   */
  @Prop(loop = "2330", entityRole = EntityRole.EMPLOYER, objType = ObjType.PARTY)
  private OrgOrPerson employer;

  /**
   * A 2330 party with role GROUP; if several arrive, the last one is kept.
   */
  @Prop(loop = "2330", entityRole = EntityRole.GROUP, objType = ObjType.PARTY)
  private OrgOrPerson group;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    // Maps the positional fields first, so this method only has to add COB04.
    super.populateFromSegInitial(seg, results);
    // COB04 may be a composite with several codes or a single plain value.
    final Elt serviceTypesElt = seg.eltByPosition(4);
    if (serviceTypesElt != null) {
      if (serviceTypesElt.eltSet() != null) {
        for (Elt elt : serviceTypesElt.eltSet().elts()) {
          // Each component is added in order; for components HLT, blank and DEN, the list becomes
          // HLT, DEN.
          addServiceTypeCode(elt.stringVal());
        }
      } else {
        addServiceTypeCode(serviceTypesElt.stringVal());
      }
    }
  }

  private void addServiceTypeCode(String code) {
    // Blank codes are skipped, so an empty COB04 leaves the list null.
    if (StringUtils.isNotBlank(code)) {
      serviceTypeCodes = CollectionUtils.addWithInit(serviceTypeCodes, code);
    }
  }

  @Override
  protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
    if (segEnt instanceof Reference reference) {
      additionalIds = CollectionUtils.addWithInit(additionalIds, reference);
    } else if (segEnt instanceof DateTimePeriod dt) {
      // Only the two COB date types are kept; any other DTP is ignored.
      if (dt.type() == DateType.COB_FROM) {
        dateFrom = dt.date();
      } else if (dt.type() == DateType.COB_TO) {
        dateTo = dt.date();
      }
    } else if (segEnt instanceof OrgOrPerson party && party.entityRole() != null) {
      switch (party.entityRole()) {
        case INSURER -> insurer = party;
        case EMPLOYER -> employer = party;
        case GROUP -> group = party;
        // Any other role is ignored.
        default -> {
        }
      }
    }
  }

  /**
   * Package-private and called from HealthCoverage.prepForCsv; it changes this object in place.
   */
  void prepForCsv() {
    // Reference lists are prepared through their own helper.
    additionalIds = CsvUtils.prepReferenceList(additionalIds);
    serviceTypeCodes = CsvUtils.prepList(serviceTypeCodes, null);
    // A missing party becomes an empty one with an address and contacts.
    insurer = MemberCoverage.prepParty(insurer);
    employer = MemberCoverage.prepParty(employer);
    group = MemberCoverage.prepParty(group);
  }
}
