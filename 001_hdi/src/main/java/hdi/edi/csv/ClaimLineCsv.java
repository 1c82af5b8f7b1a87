/*
 * Holds one claim service line as a flat set of fields for CSV exchange. Each field's @Prop
 * annotation records where the value lives: an EDI element, possibly different per 837P/837I/837D
 * transaction, a reference or amount type, a party role, or a property owned by another class. The
 * constructor fills every field from a ServiceLine. Scalars are copied directly; code entities,
 * providers and lists go through CsvUtils helpers first. Lombok makes the fields private and adds
 * toString, and Jackson reads and writes those private fields directly because field visibility is
 * ANY.
 */
package hdi.edi.csv;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.codeent.PrimaryCodeType.UB04_REVENUE_CODE;
import static hdi.edi.csv.CsvUtils.prepCodeEnt;
import static hdi.edi.dict.annotations.ObjType.ATTACHMENT;
import static hdi.edi.dict.annotations.ObjType.INTEGER;
import static hdi.edi.dict.annotations.ObjType.PARTY;
import static hdi.edi.dict.annotations.ObjType.REV_CODE;
import static hdi.edi.parser.TransactionType.INST;
import static hdi.edi.parser.TransactionType.PROF;
import static hdi.model.enumtype.AmountType.MISC_TAX;
import static hdi.model.enumtype.AmountType.SERVICE_TAX;
import static hdi.model.enumtype.ProcType.ABC;
import static hdi.model.enumtype.ProcType.ADA;
import static hdi.model.enumtype.ProcType.HCPCS;
import static hdi.model.enumtype.ProcType.HIEC;
import static hdi.model.enumtype.ReferenceType.ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER;
import static hdi.model.enumtype.ReferenceType.PHARMACY_PRESCRIPTION_NUMBER;
import static hdi.model.enumtype.ReferenceType.PRIOR_AUTHORIZATION_NUMBER;
import static hdi.model.enumtype.ReferenceType.PROVIDER_CONTROL_NUMBER;
import static hdi.model.enumtype.ReferenceType.REFERRAL_NUMBER;
import static hdi.model.enumtype.ReferenceType.REPRICED_LINE_REFERENCE_NUMBER;
import static hdi.model.orgperson.EntityRole.ORDERING;
import static hdi.model.orgperson.EntityRole.PURCHASE_SERVICE;
import static hdi.model.orgperson.EntityRole.SERVICE_FACILITY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.model.Attachment;
import hdi.model.PlaceOfServiceType;
import hdi.model.ServiceLine;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.ToString;
import lombok.experimental.FieldDefaults;

@EdiObj(loop = "2400")
@FieldDefaults(level = PRIVATE)
@JsonAutoDetect(fieldVisibility = ANY)
@ToString
public class ClaimLineCsv {
  @Prop(refType = PROVIDER_CONTROL_NUMBER)
  String controlNumber;
  /**
   * Required only for institutional claims, where SV201 carries the revenue code.
   */
  @Prop(edi = "SV201", tran = INST, objType = REV_CODE, isRequired = true)
  CodeEntity revenueCode;
  /**
   * The element position depends on the transaction type, and only the listed procedure code
   * systems are accepted.
   */
  @Prop(edi = {"837P:SV101", "837I:SV202", "837D:SV302"}, objType = ObjType.PROCEDURE, procType = {HCPCS, ADA, ABC, HIEC})
  CodeEntity procedure;
  /**
   * Fields with masterClass and no edi element point to a property declared on that other class
   * rather than to an EDI element here.
   */
  @Prop(masterClass = ServiceLine.class)
  BigDecimal chargeAmount;
  @Prop(edi = {"837P:SV103", "837I:SV204", "837D:SV304"}, isRequired = true)
  UnitType unitType;
  @Prop(edi = {"837P:SV104", "837I:SV205", "837D:SV305"}, isRequired = true)
  BigDecimal unitCount;
  /**
   * Both this field and placeOfServiceCode map SV105 on professional claims, one as the typed
   * value and one as the raw string.
   */
  @Prop(edi = "SV105", tran = PROF)
  PlaceOfServiceType placeOfService;
  @Prop(edi = "SV105", tran = PROF)
  String placeOfServiceCode;
  @Prop(edi = "SV207", tran = INST)
  BigDecimal nonCoveredAmount;
  /**
   * Diagnosis pointers are parsed element by element as integers and are required on professional
   * claims.
   */
  @Prop(edi = "SV107", tran = PROF, objType = INTEGER, isRequired = true)
  List<Integer> diagPointers;
  @Prop(edi = "SV109", tran = PROF)
  String emergencyIndicator;
  @Prop(edi = "SV111", tran = PROF)
  String epsdtIndicator;
  @Prop(edi = "SV112", tran = PROF)
  String familyPlanningIndicator;
  @Prop(edi = "SV115", tran = PROF)
  String copayStatusCode;
  @Prop(masterClass = PaymentLineCsv.class)
  LocalDate serviceDateFrom;
  @Prop(masterClass = PaymentLineCsv.class)
  LocalDate serviceDateTo;
  @Prop(masterClass = ServiceLine.class)
  LocalDate prescriptionDate;
  @Prop(masterClass = ServiceLine.class)
  LocalDate beginTherapyDate;
  @Prop(masterClass = ServiceLine.class)
  LocalDate lastSeenDate;
  @Prop(masterClass = ServiceLine.class)
  LocalDate testPerformedDate;
  @Prop(masterClass = ServiceLine.class)
  LocalDate lastXRayDate;
  @Prop(masterClass = ServiceLine.class)
  LocalDate initialTreatmentDate;
  /**
   * Fields marked with refType take their value from the line reference of that type instead of a
   * fixed element.
   */
  @Prop(refType = PRIOR_AUTHORIZATION_NUMBER, tran = PROF)
  String priorAuthorization;
  @Prop(refType = REFERRAL_NUMBER, tran = PROF)
  String referralNumber;
  @Prop(refType = REPRICED_LINE_REFERENCE_NUMBER)
  String repricedReferenceNumber;
  @Prop(refType = ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER)
  String adjustedRepricedReferenceNumber;
  @Prop(tran = INST, amtType = SERVICE_TAX)
  BigDecimal serviceTaxAmount;
  @Prop(tran = INST, amtType = MISC_TAX)
  BigDecimal facilityTaxAmount;
  /**
   * fieldName maps this field to ServiceLine.lineNote, since the names differ; the constructor
   * reads line.lineNote() to match.
   */
  @Prop(masterClass = ServiceLine.class, fieldName = "lineNote")
  String note;
  @Prop(edi = "NTE02")
  String thirdPartyNote;
  @Prop(edi = "LIN03", objType = ObjType.DRUG)
  CodeEntity drug;
  @Prop(edi = "CTP04")
  BigDecimal drugQuantity;
  /**
   * The "-1" suffix selects the first component of the composite CTP05 element.
   */
  @Prop(edi = "CTP05-1")
  UnitType drugUnitType;
  @Prop(refType = PHARMACY_PRESCRIPTION_NUMBER)
  String prescriptionNumber;
  @Prop(edi = "PWK", objType = ATTACHMENT)
  List<Attachment> attachments;
  @Prop(tran = INST, masterClass = ClaimCsv.class)
  OrgOrPerson operatingPhysician;
  @Prop(tran = INST, masterClass = ClaimCsv.class)
  OrgOrPerson otherOperatingPhysician;
  @Prop(masterClass = ClaimCsv.class)
  OrgOrPerson renderingProvider;
  /**
   * Party fields with entityRole are resolved by that role rather than by element position.
   */
  @Prop(tran = PROF, entityRole = PURCHASE_SERVICE, objType = PARTY)
  OrgOrPerson purchasedServiceProvider;
  @Prop(tran = PROF, entityRole = SERVICE_FACILITY, objType = PARTY)
  OrgOrPerson serviceFacility;
  @Prop(tran = PROF, masterClass = ClaimCsv.class)
  OrgOrPerson supervisingProvider;
  @Prop(masterClass = ClaimCsv.class)
  OrgOrPerson referringProvider;
  @Prop(tran = PROF, entityRole = ORDERING, objType = PARTY)
  OrgOrPerson orderingProvider;
  @Prop(tran = PROF, masterClass = ClaimCsv.class)
  OrgOrPerson ambulancePickUp;
  @Prop(tran = PROF, masterClass = ClaimCsv.class)
  OrgOrPerson ambulanceDropOff;

  /**
   * Delegates to the copying constructor with a new ServiceLine, so a blank row is filled by the
   * same path and holds whatever defaults ServiceLine starts with.
   */
  public ClaimLineCsv() {
    this(new ServiceLine());
  }

  /**
   * Each assignment reads one accessor and writes one field; no field depends on another, so the
   * order of these steps carries no meaning.
   */
  public ClaimLineCsv(ServiceLine line) {
    chargeAmount = line.chargeAmount();
    unitCount = line.unitCount();
    unitType = line.unitType();
    placeOfService = line.placeOfServiceType();
    placeOfServiceCode = line.placeOfServiceCode();
    emergencyIndicator = line.emergencyIndicator();
    epsdtIndicator = line.epsdtIndicator();
    familyPlanningIndicator = line.familyPlanningIndicator();
    copayStatusCode = line.copayStatusCode();
    serviceDateFrom = line.serviceDateFrom();
    serviceDateTo = line.serviceDateTo();
    prescriptionDate = line.prescriptionDate();
    beginTherapyDate = line.beginTherapyDate();
    lastSeenDate = line.lastSeenDate();
    lastXRayDate = line.lastXRayDate();
    testPerformedDate = line.testPerformedDate();
    initialTreatmentDate = line.initialTreatmentDate();
    // The code entities are passed to prepCodeEnt together with the primary code type expected for
    // that field: revenue, procedure and drug.
    revenueCode = prepCodeEnt(line.revenueCode(), UB04_REVENUE_CODE);
    procedure = prepCodeEnt(line.procedure(), PrimaryCodeType.PROCEDURE);
    // The line's source id fills the field that maps to the provider control number reference.
    controlNumber = line.sourceLineId();
    drug = prepCodeEnt(line.drug(), PrimaryCodeType.DRUG);
    drugQuantity = line.drugQuantity();
    drugUnitType = line.drugUnitType();
    prescriptionNumber = line.prescriptionNumber();
    // Each provider field is looked up on the line by its EntityRole, so the two operating
    // physicians come from OPERATING and OTHER_OPERATING respectively.
    operatingPhysician = CsvUtils.prepProvider(line, EntityRole.OPERATING);
    otherOperatingPhysician = CsvUtils.prepProvider(line, EntityRole.OTHER_OPERATING);
    renderingProvider = CsvUtils.prepProvider(line, EntityRole.RENDERING);
    purchasedServiceProvider = CsvUtils.prepProvider(line, EntityRole.PURCHASE_SERVICE);
    serviceFacility = CsvUtils.prepProvider(line, EntityRole.SERVICE_FACILITY);
    supervisingProvider = CsvUtils.prepProvider(line, EntityRole.SUPERVISING);
    referringProvider = CsvUtils.prepProvider(line, EntityRole.REFERRING);
    orderingProvider = CsvUtils.prepProvider(line, EntityRole.ORDERING);
    ambulancePickUp = CsvUtils.prepProvider(line, EntityRole.PICKUP_ADDRESS);
    ambulanceDropOff = CsvUtils.prepProvider(line, EntityRole.DROP_OFF_LOCATION);
    // prepList gets null as its second argument here but a new Attachment for the attachments list
    // at the end.
    diagPointers = CsvUtils.prepList(line.diagPointers(), null);
    nonCoveredAmount = line.nonCoveredAmount();
    priorAuthorization = line.priorAuthorization();
    referralNumber = line.referralNumber();
    repricedReferenceNumber = line.repricedReferenceNumber();
    adjustedRepricedReferenceNumber = line.adjustedRepricedReferenceNumber();
    serviceTaxAmount = line.serviceTaxAmount();
    facilityTaxAmount = line.facilityTaxAmount();
    note = line.lineNote();
    thirdPartyNote = line.thirdPartyNote();
    attachments = CsvUtils.prepList(line.attachments(), new Attachment());
  }

}
