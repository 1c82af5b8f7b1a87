/*
 * Builds one HD loop. HD elements are mapped by position. Direct children such as DTP, AMT, REF,
 * IDC and COB are appended to lists by their runtime type. Providers arrive through
 * populateFromDescendantSeg because their NM1 is nested under an LX. prepForCsv, called for each
 * coverage by MemberCoverage, turns empty lists into single placeholders so every coverage yields
 * the same CSV columns.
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
import hdi.model.Amount;
import hdi.model.DateTimePeriod;
import hdi.model.Reference;
import hdi.util.CollectionUtils;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Health coverage of a member: the HD segment of loop 2300 with its dates, amounts, policy ids,
 * ID cards, providers (2310) and coordination of benefits (2320).
 */
@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@EdiObj(loop = "2300", seg = "HD")
public class HealthCoverage extends BaseEdiEntity {

  /**
   * HD01, the maintenance type code.
   */
  @EdiElt(seg = "HD", pos = 1)
  private String maintenanceTypeCode;

  // e.g. HLT, DEN, VIS
  @EdiElt(seg = "HD", pos = 3)
  private String insuranceLineCode;

  /**
   * HD04, kept as free text.
   */
  @EdiElt(seg = "HD", pos = 4)
  private String planCoverageDescription;

  // e.g. EMP, ESP, FAM
  @EdiElt(seg = "HD", pos = 5)
  private String coverageLevelCode;

  /**
   * HD09, the late enrollment indicator.
   */
  @EdiElt(seg = "HD", pos = 9)
  private String lateEnrollmentIndicator;

  /**
   * Unlike COB, every DTP is kept in this list, whatever its date type.
   */
  @Prop(edi = "DTP", objType = ObjType.DATE, desc = "Health coverage dates")
  private List<DateTimePeriod> coverageDates;

  @Prop(edi = "AMT", objType = ObjType.AMOUNT, desc = "Health coverage policy amounts")
  private List<Amount> contractAmounts;

  /**
   * Every REF child is kept here, whatever its qualifier.
   */
  @Prop(edi = "REF", objType = ObjType.REFERENCE, desc = "Health coverage policy numbers and prior coverage months")
  private List<Reference> groupOrPolicyNumbers;

  @Prop(edi = "IDC")
  private List<IdCard> idCards;

  /**
   * Filled from descendant segments, never from direct children.
   */
  @Prop(loop = "2310", objType = ObjType.PROVIDER)
  private List<ProviderWithChangeReason> providers;

  /**
   * One entry per 2320 loop, in arrival order.
   */
  @Prop(loop = "2320", objType = ObjType.COB)
  private List<CoordinationOfBenefits> cobs;

  @Override
  protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
    // Children are routed by their runtime type; any type not listed is ignored.
    if (segEnt instanceof DateTimePeriod dt) {
      coverageDates = CollectionUtils.addWithInit(coverageDates, dt);
    } else if (segEnt instanceof Amount amount) {
      contractAmounts = CollectionUtils.addWithInit(contractAmounts, amount);
    } else if (segEnt instanceof Reference reference) {
      groupOrPolicyNumbers = CollectionUtils.addWithInit(groupOrPolicyNumbers, reference);
    } else if (segEnt instanceof IdCard idCard) {
      idCards = CollectionUtils.addWithInit(idCards, idCard);
    } else if (segEnt instanceof CoordinationOfBenefits cob) {
      cobs = CollectionUtils.addWithInit(cobs, cob);
    }
  }

  @Override
  protected void populateFromDescendantSeg(EdiSeg seg, EdiEntity segEnt, EdiParsingResults results) {
    // NM1 of 2310 sits under the LX that opens the loop
    if (segEnt instanceof ProviderWithChangeReason provider) {
      // Providers are appended in the order their loops are parsed.
      providers = CollectionUtils.addWithInit(providers, provider);
    }
  }

  /**
   * Package-private and changes this coverage in place.
   */
  void prepForCsv() {
    // The second argument is the placeholder used when the list is empty.
    coverageDates = CsvUtils.prepList(coverageDates, new DateTimePeriod());
    contractAmounts = CsvUtils.prepList(contractAmounts, new Amount());
    groupOrPolicyNumbers = CsvUtils.prepReferenceList(groupOrPolicyNumbers);
    idCards = CsvUtils.prepList(idCards, new IdCard());

    providers = CsvUtils.prepList(providers, new ProviderWithChangeReason());
    // Safe to iterate only because prepList has just replaced an empty list.
    for (ProviderWithChangeReason provider : providers) {
      MemberCoverage.prepOrgOrPersonWithAddressAndContacts(provider);
      // A provider without PLA gets an empty ChangeReason, so its change reason columns still
      // exist.
      if (provider.changeReason() == null) {
        provider.changeReason(new ChangeReason());
      }
    }

    cobs = CsvUtils.prepList(cobs, new CoordinationOfBenefits());
    // Each COB, including a placeholder, is prepared in turn.
    cobs.forEach(CoordinationOfBenefits::prepForCsv);
  }
}
