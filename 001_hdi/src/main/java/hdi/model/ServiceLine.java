/*
 * Holds one service line of a claim (837 professional, institutional or dental) or of a payment
 * (835), built up from EDI segments. Parsing first calls populateFromSegInitial with the line's
 * service segment, which stores a key copy in seg. Every later populateFromSeg call compares its
 * segment's loop against that stored copy, so the initial call must come first. Procedure, revenue
 * and drug codes arrive through addCodeEntityForSeg: the first of each kind becomes the current
 * code and the next becomes the original one. Read accessors turn null collections into empty
 * ones, and helpers combine the fields into code, adjustment and amount views.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.csv.ClaimLineCsv;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiMappingUtils;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.dental.ToothInfo;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.util.CollectionUtils;
import hdi.util.DateRange;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Lombok generates fluent, chaining accessors such as chargeAmount(x) that return this;
 * hand-written methods with the same name replace the generated ones. Jackson reads the fields
 * directly and skips nulls, so an unset list is left out of JSON rather than written as empty.
 */
@Getter
@Setter
@ToString
@Slf4j
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EdiObj(seg = {"835:SVC", "837P:SV1", "837I:SV2", "837D:SV3"}, loop = {"835:2110", "837:2400"})
public class ServiceLine implements EdiEntity, ProviderHolder {
	// Shared mapper that fills a ServiceLine's @EdiElt members from a segment;
	// populateFromSegInitial and populateFromSeg both use it.
	public static final EdiObjectMapper<ServiceLine> mapper = new EdiObjectMapper<>();
	// Fills a temporary DrugQuantity from a CTP segment inside populateFromSeg.
	public static final EdiObjectMapper<DrugQuantity> drugQuantityMapper = new EdiObjectMapper<>();

	// Segments from this sub-loop are accepted by populateFromSeg even though they are not in the
	// service segment's own loop; its SVD entities become adjudications.
	private static final String ADJUDICATION_LOOP = "2430";
	// In this loop, CAS groups are added to adjustments and LQ code entities are filtered into
	// remarks.
	private static final String SERVICE_PAYMENT_LOOP = "2110";
	private static final String DRUG_IDENTIFICATION_LOOP = "2410";

	// Key copy of the segment that started this line, set by populateFromSegInitial.
	// populateFromSeg uses it to decide whether a later segment belongs to this line's loop. It is
	// kept out of toString, JSON, EDI mapping and persistence.
	@Setter
	@ToString.Exclude
	@EdiElt.Exclude
	@Transient
	@JsonIgnore
	private EdiSeg seg;

	// Raw value from the REF segment; sourceLineId() substitutes a 1-based position when it is
	// null, while lineControlNumber() returns it unchanged.
	@Prop(refType = ReferenceType.PROVIDER_CONTROL_NUMBER, desc = "Line item control number")
	@EdiElt(value = "line_item_control_number", seg = "REF")
	private String sourceLineId;

	// Derived value, set only together with placeOfServiceCode by the custom
	// placeOfServiceCode(String) setter.
	private PlaceOfServiceType placeOfServiceType;
	@Prop(masterClass = ClaimLineCsv.class) private String placeOfServiceCode;
	@Prop(masterClass = ClaimLineCsv.class) private String emergencyIndicator;
	@Prop(masterClass = ClaimLineCsv.class) private String epsdtIndicator;
	@Prop(masterClass = ClaimLineCsv.class) private String familyPlanningIndicator;
	@Prop(masterClass = ClaimLineCsv.class) @EdiElt(pos = 15, seg = "SV1") private String copayStatusCode; // SV115
	@Prop(edi="SV304", tran = TransactionType.DENTAL, objType = ObjType.STRING) private List<String> oralCavityDesignationCodes;
	@Prop(edi="SV305", tran = TransactionType.DENTAL) private String prosthesisCrownOrInlayCode;
	@Prop(refType = ReferenceType.PREDETERMINATION_OF_BENEFITS_NUMBER, tran = TransactionType.DENTAL) private String predeterminationOfBenefitsIdentifier;

	@Prop(refType = ReferenceType.REPRICED_LINE_REFERENCE_NUMBER) @EdiElt(value = {"repriced_line_item_reference_number", "repriced_reference_number"}, seg = "REF") private String repricedReferenceNumber;
	@Prop(refType = ReferenceType.ADJUSTED_REPRICED_LINE_REFERENCE_NUMBER) @EdiElt(value = {"adjusted_repriced_line_item_reference_number", "adjusted_repriced_reference_number"}, seg = "REF") private String adjustedRepricedReferenceNumber;
	@Prop(refType = ReferenceType.PRIOR_AUTHORIZATION_NUMBER, tran = {TransactionType.PROF, TransactionType.DENTAL}) private String priorAuthorization;
	@Prop(refType = ReferenceType.REFERRAL_NUMBER, tran = {TransactionType.PROF, TransactionType.DENTAL}) private String referralNumber;
	@Prop(refType = ReferenceType.HEALTHCARE_POLICY_IDENTIFICATION, tran = TransactionType.PAYMENT) private String healthcarePolicyId;

	// The same amount sits at a different element in each transaction type, as the edi list shows.
	@Prop(edi = {"837P:SV102", "837I:SV203", "837D:SV302"}, isRequired = true) private BigDecimal chargeAmount;
	@Prop(edi = "SV207", tran = TransactionType.INST) @EdiElt({"monetary_amount", "Line_Item_Denied_Charge"}) private BigDecimal nonCoveredAmount;
	@Prop(amtType = AmountType.TAX, tran = {TransactionType.PROF, TransactionType.DENTAL}) private BigDecimal salesTaxAmount;
	@Prop(amtType = AmountType.SERVICE_TAX, tran = TransactionType.INST) private BigDecimal serviceTaxAmount;
	@Prop(amtType = AmountType.MISC_TAX, tran = TransactionType.INST) private BigDecimal facilityTaxAmount;
	// Besides the paid amount, a non-null value makes unitCount() report 1 when no unit count was
	// sent.
	@Prop(edi = "SVC03", tran = TransactionType.PAYMENT, isRequired = true) @EdiElt("provider_payment") private BigDecimal paidAmount;

	@Prop(desc = "Supplemental amounts, such as allowed amount, deduction amount, etc.", edi = "AMT", objType = ObjType.AMOUNT, tran = TransactionType.PAYMENT) private List<Amount> supplementalAmounts;
	@Prop(desc = "Supplemental quantities", edi = "QTY", objType = ObjType.QUANTITY, tran = TransactionType.PAYMENT) private List<Quantity> supplementalQuantities;

	// The start date; serviceDateTo() falls back to it when no end date was given.
	@Prop(dateType = DateType.SERVICE, tran = {TransactionType.PROF, TransactionType.DENTAL, TransactionType.INST, TransactionType.PAYMENT}, relatedFieldName = "serviceDateTo")
	@EdiElt({"service_date", "service_period_start"}) private LocalDate serviceDateFrom;
	@Prop(dateType = DateType.SERVICE, tran = {TransactionType.PROF, TransactionType.DENTAL, TransactionType.INST, TransactionType.PAYMENT})
	@EdiElt({"service_date_to", "service_period_end"}) private LocalDate serviceDateTo;
	@Prop(dateType = DateType.PRESCRIPTION, tran = TransactionType.PROF) private LocalDate prescriptionDate;
	@Prop(dateType = DateType.BEGIN_THERAPY, tran = TransactionType.PROF) private LocalDate beginTherapyDate;
	@Prop(dateType = DateType.LAST_SEEN, tran = TransactionType.PROF) private LocalDate lastSeenDate;
	@Prop(dateType = {DateType.HEMOGLOBIN_TEST, DateType.CREATINE_TEST}, tran = TransactionType.PROF) private LocalDate testPerformedDate;
	@Prop(dateType = DateType.LAST_X_RAY, tran = TransactionType.PROF) private LocalDate lastXRayDate;
	@Prop(dateType = DateType.INITIAL_TREATMENT, tran = TransactionType.PROF) private LocalDate initialTreatmentDate;
	@Prop(dateType = {DateType.PRIOR_PLACEMENT, DateType.ESTIMATED}, tran = TransactionType.DENTAL) private LocalDate priorPlacementDate;
	@Prop(dateType = DateType.APPLIANCE_PLACEMENT, tran = TransactionType.DENTAL) private LocalDate orthodonticBandingDate;
	@Prop(dateType = DateType.REPLACEMENT, tran = TransactionType.DENTAL) private LocalDate replacementDate;
	@Prop(dateType = DateType.START, tran = TransactionType.DENTAL) private LocalDate treatmentStartDate;
	@Prop(dateType = DateType.COMPLETION, tran = TransactionType.DENTAL) private LocalDate treatmentCompletionDate;

	@Prop(edi = {"837P:SV103", "837I:SV204", "837D:SV304"}, required = {"835:N", "837:Y"}) @EdiElt("unit_or_basis_for_measurement_code") private UnitType unitType;
	// When filled from EDI this goes through setUnitCount; the generated fluent setter
	// unitCount(BigDecimal) stores the value as given.
	@Prop(edi = {"837P:SV104", "837I:SV205", "837D:SV305", "835:SVC05"}, required = {"835:N", "837:Y"}) private BigDecimal unitCount;
	@Prop(edi = "SVC07", tran = TransactionType.PAYMENT) private BigDecimal originalUnitCount;

	// Set directly by a LIN segment in a 24xx loop, or by addCodeEntityForSeg as the first NDC
	// code seen.
	@Prop(desc = "Drug code (NDC)", edi = {"835:SVC01", "837P:LIN03"}, tran = {TransactionType.PROF, TransactionType.PAYMENT}, codeLookupQuery = "type=drug", objType = ObjType.CODE)
	private CodeEntity drug;
	// Copied from the DrugQuantity built out of a CTP segment in populateFromSeg.
	@Prop(edi = "837P:CTP04", tran = TransactionType.PROF) @EdiElt("national_drug_unit_count") private BigDecimal drugQuantity;
	@Prop(edi = "837P:CTP05-1", tran = TransactionType.PROF) private UnitType drugUnitType;
	@Prop(refType = ReferenceType.PHARMACY_PRESCRIPTION_NUMBER, tran = TransactionType.PROF, ignoreForEdiGen = true) @EdiElt({"prescription_number", "link_sequence_number"}) private String prescriptionNumber;
	@Prop(edi = "NTE02 *ADD, NTE02 *DCP", tran = TransactionType.PROF) @EdiElt({"line_note", "line_note_text"}) private String lineNote;
	@Prop(edi = "NTE02 *TPO", tran = {TransactionType.PROF, TransactionType.INST}) @EdiElt("third_party_organization_notes") private String thirdPartyNote;

	// Not mapped from element names; filled by addCodeEntityForSeg with the first code whose
	// subtype is a ProcType.
	@EdiElt.Exclude
	@Prop(objType = ObjType.PROCEDURE, edi = {"835:SVC01", "837P:SV101", "837I:SV202", "837D:SV302"}, procType = {ProcType.HCPCS, ProcType.ADA, ProcType.ABC, ProcType.HIEC})
	private CodeEntity procedure;

	@EdiElt.Exclude
	@Prop(edi = {"835:SVC01", "835:SVC04", "837I:SV201"}, objType = ObjType.REV_CODE, tran = {TransactionType.PAYMENT, TransactionType.INST}, ubType = UbCodeType.REVENUE_CODE)
	private CodeEntity revenueCode;

	// Filled by addCodeEntityForSeg with the second procedure code, once procedure is already set.
	@EdiElt.Exclude
	@Prop(desc = "Submitted procedure code from the claim if it is different from the adjudicated procedure", edi = "SVC06", objType = ObjType.PROCEDURE, procType = {ProcType.HCPCS, ProcType.ADA, ProcType.ABC, ProcType.HIEC}, tran = TransactionType.PAYMENT, codeLookupQuery = "type=procedure")
	private CodeEntity originalProcedure;

	@EdiElt.Exclude
	@Prop(desc = "Submitted revenue code from the claim if it is different from the adjudicated revenue code", edi = "SVC06", objType = ObjType.REV_CODE, tran = TransactionType.PAYMENT, ubType = UbCodeType.REVENUE_CODE)
	private CodeEntity originalRevenueCode;

	@EdiElt.Exclude
	@Prop(desc = "Submitted drug (NDC) code from the claim if it is different from the adjudicated drug code", edi = "SVC06", objType = ObjType.CODE, tran = TransactionType.PAYMENT, codeLookupQuery = "type=drug")
	private CodeEntity originalDrug;

	@Prop(tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL}, edi = "PWK", objType = ObjType.ATTACHMENT)
	private List<Attachment> attachments;

	// Provider NM1 entities from 24xx loops; the LinkedHashSet keeps arrival order and drops
	// entries equal to ones already present.
	@ToString.Exclude
	@EdiElt.Exclude
	@Prop(objType = ObjType.PROVIDER, desc = "Providers for this service line")
	private Set<OrgOrPerson> providers;

	// LineAdjudication entities from loop 2430; when present, getAllAdjustments builds its result
	// from these instead of from adjustments.
	@EdiElt.Exclude
	@Prop(loop = ADJUDICATION_LOOP, edi = "SVD", tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL}, objType = ObjType.ADJUDICATION)
	private List<LineAdjudication> adjudications;
	// CAS groups from loop 2110 are appended here by populateFromSeg.
	@EdiElt.Exclude
	@Prop(desc = {"835:Line adjustments", "837:Copy of line adjustments from the adjudication list for backward compatibility"}, edi = "CAS", objType = ObjType.ADJUSTMENT)
	private List<Adjustment> adjustments;
	/**
	 * Fixed format records (K3) that capture claim or service data for which no other field can be used.
	 */
	@Prop(tran = {TransactionType.PROF, TransactionType.INST, TransactionType.DENTAL}, edi = "K301", objType = ObjType.STRING)
	private List<String> fixedFormatRecords;
	// Raw remark codes added one at a time through addRemarkCode, with no filtering.
	@Prop(desc = "Remark codes", edi = "LQ", codeLookupQuery = "type=carc_rarc&search=cat:rarc", objType = ObjType.STRING, tran = TransactionType.PAYMENT)
	private List<String> remarkCodes;
	// Code entities from LQ segments in loop 2110, limited to RARC subtypes by addRemarkCodeEnt.
	@Prop(desc = "Remark codes", edi = "LQ", codeLookupQuery = "type=carc_rarc&search=cat:rarc", objType = ObjType.CODE, tran = TransactionType.PAYMENT)
	private List<CodeEntity> remarks;
	// Zero-based position of the line, not written to JSON; sourceLineId() reports index + 1 when
	// no line id was sent.
	@JsonIgnore
	@Getter
	private int index = 0;
	@Prop(desc = "Related service-specific identifiers that were used in the process of adjudicating this service", edi = "REF", objType = ObjType.REFERENCE, tran = TransactionType.PAYMENT)
	private List<Reference> serviceIds;
	@Prop(desc = "Rendering provider identifiers", edi = "REF", objType = ObjType.REFERENCE, tran = TransactionType.PAYMENT)
	private List<Reference> renderingProviderIds;

	@Prop(objType = ObjType.TOOTH_INFO, tran = TransactionType.DENTAL)
	private List<ToothInfo> toothInfos;

	// The composite diagnosis pointer element is mapped into this holder, and the
	// diagPointersHolder(PointersHolder) setter copies its pointers into diagPointers.
	@JsonIgnore
	@Transient
	@EdiElt("composite_diagnosis_code_pointer")
	private PointersHolder diagPointersHolder;
	// Pointers are 1-based: addDiag treats pointer 1 as claim diagnosis index 0.
	@Prop(desc = "Diagnosis pointers. Each pointer is an index of the diagnosis in the 'diags' array at the claim level.", edi = {"837P:SV107", "837D:SV302"}, objType = ObjType.INTEGER, tran = {TransactionType.PROF, TransactionType.DENTAL}, isRequired = true)
	private List<Integer> diagPointers;
	@Prop(desc = "Copy of diagnosis codes from the claim based on diagnosis pointers", edi = {"837P:SV107", "837D:SV302"}, objType = ObjType.INST_DIAGNOSIS, tran = {TransactionType.PROF, TransactionType.DENTAL}, ignoreForEdiGen = true)
	private List<CodeEntity> diags;

	// Builds a professional line with a HCPCS procedure and the UNIT unit type. For example,
	// ("99213", 100, 1, date, [1]) gives a $100 line of 1 unit pointing at the claim's first
	// diagnosis. The quantity skips the setUnitCount normalization.
	public static ServiceLine createProfLine(String procedureCode, BigDecimal chargeAmt, BigDecimal quantity, LocalDate serviceDate, List<Integer> diagPointers) {
		ServiceLine serviceLine = new ServiceLine()
			.chargeAmount(chargeAmt)
			.unitCount(quantity)
			.unitType(UnitType.UNIT)
			.serviceDateFrom(serviceDate)
			.diagPointers(diagPointers);
		serviceLine.procedure(new CodeEntity(PrimaryCodeType.PROCEDURE, ProcType.HCPCS, procedureCode));
		return serviceLine;
	}

	// Builds an institutional line keyed by a revenue code; it sets no service date and no
	// diagnosis pointers.
	public static ServiceLine createInstLine(String revenueCode, BigDecimal chargeAmt, BigDecimal quantity) {
		ServiceLine serviceLine = new ServiceLine()
			.chargeAmount(chargeAmt)
			.unitCount(quantity)
			.unitType(UnitType.UNIT);
		serviceLine.revenueCode(new CodeEntity(PrimaryCodeType.UB04_REVENUE_CODE, UbCodeType.REVENUE_CODE, revenueCode));
		return serviceLine;
	}

	// With no line id, the first line (index 0) reports "1", the second "2", and so on.
	public String sourceLineId() {
		if (sourceLineId != null)
			return sourceLineId;
		else
			return Integer.toString(index + 1);
	}
	
	// Unlike sourceLineId(), this returns null when no control number was parsed.
	public String lineControlNumber() {
		return sourceLineId;
	}

	// A payment line that has a paid amount but no unit count reports 1 unit. A line with neither
	// value returns null.
	public BigDecimal unitCount() {
		if (paidAmount != null && unitCount == null)
			return BigDecimal.ONE;
		else
			return unitCount;
	}

	// Reads the raw field, so the default of 1 from unitCount() does not apply here. Fractions are
	// truncated, so 2.5 gives 2.
	public int unitCountAsInt() {
		return unitCount != null ? unitCount.intValue() : 0;
	}

	// Element names from several transaction types all route here, so each parsed count is
	// normalized by NumbersUtils before it is stored.
	@EdiElt({"service_unit_count", "service_units_days", "service_units_count", "units_of_service_paid_count", "procedure_count"})
	public void setUnitCount(BigDecimal number) {
		unitCount = NumbersUtils.removeTrailingZerosUpToDecimal(number);
	}

	@EdiElt("original_units_of_service_count")
	public void setOriginalUnitCount(BigDecimal number) {
		originalUnitCount = NumbersUtils.removeTrailingZerosUpToDecimal(number);
	}

	// With no providers this returns an immutable empty set, so callers must not add to the
	// result. Otherwise the live set is returned.
	public Set<OrgOrPerson> providers() {
		if (providers == null)
			return Set.of();
		else
			return providers;
	}

	// Must run before populateFromSeg, because that method compares every later segment against
	// the seg stored here.
	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		mapper.populate(this, seg);
		this.seg = EdiSeg.cloneKeySegInfo(seg);

		// For dental SV3 segments, element 4 is a composite that is split into the list of oral
		// cavity codes.
		if (seg.type() == SegmentType.SV3)
			oralCavityDesignationCodes = EdiMappingUtils.convertStringCompositeToList(seg, 4);
	}
	
	// A single-day service has no end date, so the start date is returned in its place.
	public LocalDate serviceDateTo() {
		if (serviceDateTo != null)
			return serviceDateTo;
		else
			return serviceDateFrom;
	}

	// Built from the raw fields, so the end of the range stays null when no end date was sent,
	// unlike serviceDateTo().
	public DateRange serviceDates() {
		return new DateRange(serviceDateFrom, serviceDateTo);
	}

	// A procedure code takes priority over a revenue code. The method returns null when neither is
	// set.
	public String serviceCode() {
		if (procedure != null)
			return procedure.code();
		if (revenueCode != null)
			return revenueCode.code();
		return null;
	}

	// Cleans the code first and then derives the type from the cleaned value, always looking it up
	// with the professional transaction type.
	public ServiceLine placeOfServiceCode(String s) {
		s = PlaceOfServiceType.cleanupCode(s);
		placeOfServiceCode = s;
		placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.PROF, s);
		return this;
	}

	@Override
	public void populateFromSeg(EdiSeg seg, EdiParsingResults ediParsingResults) {
		// DTP, AMT, QTY, REF, NTE, DTM, LQ and K3 segments are mapped onto this line only when
		// they share the service segment's loop or come from the adjudication or drug
		// identification sub-loops.
		if (seg.isInType(SegmentType.DTP, SegmentType.AMT, SegmentType.QTY, SegmentType.REF, SegmentType.NTE, SegmentType.DTM, SegmentType.LQ, SegmentType.K3) && (this.seg.isSameLoopOf(seg) || seg.isInLoop(ADJUDICATION_LOOP, DRUG_IDENTIFICATION_LOOP))) {
			mapper.populate(this, seg);
			// LQ segments in the payment loop also produce code entities, and only their RARC
			// codes are kept in remarks.
			if (seg.isInType(SegmentType.LQ) && seg.isInLoop(SERVICE_PAYMENT_LOOP))
				seg.codeEntityConsumer(this::addRemarkCodeEnt);
		}

		EdiEntity ent = seg.entity();
		// Attachments are taken only from this line's own loop, so PWK segments of other loops are
		// not attached here.
		if (ent instanceof Attachment attachment && this.seg.isSameLoopOf(seg)) {
			if (attachments == null)
				attachments = new ArrayList<>();
			attachments.add(attachment);
		}

		// Covers every 24xx loop, so providers, drug quantities and drug codes from the line's
		// sub-loops attach to this line.
		if (StringUtils.startsWithAny(seg.loop(), "24")) {
			if (seg.isInType(SegmentType.NM1)) {
				// The entity of an NM1 segment is cast to OrgOrPerson, and only entities whose
				// role is a provider are kept.
				OrgOrPerson namedEntity = (OrgOrPerson) seg.entity();
				if (namedEntity.entityRole().isProvider()) {
					if (providers == null)
						providers = new LinkedHashSet<>();
					providers.add(namedEntity);
				}
			} else if (seg.isInType(SegmentType.CTP)) {
				DrugQuantity drugQuantity = new DrugQuantity();
				drugQuantityMapper.populate(drugQuantity, seg);
				this.drugQuantity = drugQuantity.drugQuantity();
				// The unit type comes from a nested holder and is copied only when that holder was
				// filled.
				if (drugQuantity.unitTypeHolder() != null)
					drugUnitType = drugQuantity.unitTypeHolder().unitType();
			} else if (seg.isInType(SegmentType.LIN)) {
				// Unlike addCodeEntityForSeg, this overwrites any drug already set.
				seg.codeEntityConsumer(codeEnt -> drug = codeEnt);
			}
		}

		// Adjustments from payment-loop CAS groups are appended to any earlier ones. Adjudications
		// are taken only from loop 2430.
		if (seg.isInLoop(SERVICE_PAYMENT_LOOP) && ent instanceof GroupedAdjustments groupedAdjs) {
			if (adjustments == null)
				adjustments = new ArrayList<>();
			adjustments.addAll(groupedAdjs.adjustments());
		}
		else if (seg.isInLoop(ADJUDICATION_LOOP) && seg.entity() instanceof LineAdjudication adjudication)
			adjudications = CollectionUtils.addWithInit(adjudications, adjudication);

		// Segment names decide which list an entity joins: an Amount or Quantity is kept only when
		// its name contains "supplemental".
		if (this.seg.isSameLoopOf(seg)) {
			if (seg.entity() instanceof Amount amt && StringUtils.containsIgnoreCase(seg.name(), "supplemental"))
				supplementalAmounts = CollectionUtils.addWithInit(supplementalAmounts, amt);
			else if (seg.entity() instanceof Quantity qty && StringUtils.containsIgnoreCase(seg.name(), "supplemental"))
				supplementalQuantities = CollectionUtils.addWithInit(supplementalQuantities, qty);
			else if (seg.entity() instanceof Reference reference) {
				// The two name checks are independent, and a reference matching neither is
				// dropped.
				if (StringUtils.startsWith(seg.name(), "service_identification"))
					serviceIds = CollectionUtils.addWithInit(serviceIds, reference);
				if (StringUtils.equals(seg.name(), "rendering_provider_information"))
					renderingProviderIds = CollectionUtils.addWithInit(renderingProviderIds, reference);
			} else if (seg.entity() instanceof ToothInfo toothInfo)
				toothInfos = CollectionUtils.addWithInit(toothInfos, toothInfo);
		}
	}

	// Remark entities that are not RARC are ignored, so remarks holds only RARC codes.
	private void addRemarkCodeEnt(CodeEntity codeEntity) {
		// add only RARCs
		if (codeEntity.subType() == CarcRarcType.RARC) {
			if (remarks == null)
				remarks = new ArrayList<>();
			remarks.add(codeEntity);
		}
	}

	@Override
	public void addCodeEntityForSeg(CodeEntity codeEntity) {
		// The first code of each kind becomes the current code and the second becomes the
		// original. For example, an 835 line whose SVC01 carries procedure A and whose SVC06
		// carries B ends with procedure A and originalProcedure B. The order of calls therefore
		// matters.
		if (codeEntity.subType().equals(UbCodeType.REVENUE_CODE)) {
			if (revenueCode == null)
				revenueCode = codeEntity;
			else
				originalRevenueCode = codeEntity;
		} else if (codeEntity.subType() instanceof ProcType) {
			if (procedure == null)
				procedure = codeEntity;
			else
				originalProcedure = codeEntity;
		} else if (codeEntity.subType() == DrugIdentificationType.NDC) {
			if (drug == null)
				drug = codeEntity;
			else
				originalDrug = codeEntity;
		}
	}

	// Each K3 element 1 value is appended, keeping the segment order.
	@EdiElt(seg = "K3", pos = 1)
	public void addFixedFormatRecord(String record) {
		fixedFormatRecords = CollectionUtils.addWithInit(fixedFormatRecords, record);
	}

	@EdiElt("remark_code")
	public void addRemarkCode(String remarkCode) {
		remarkCodes = CollectionUtils.addWithInit(remarkCodes, remarkCode);
	}

	// Compares against every code on the line, including adjustment reasons and remarks. An RBCS
	// taxonomy code that matches nothing still counts when the procedure's categories contain it.
	public boolean containsCodeEntity(CodeEntity codeEntity) {
		for (CodeEntity codeEnt : allCodeEntities()) {
			if (CodeEntity.isSameCode(codeEnt, codeEntity))
				return true;
		}
		return codeEntity.type() == PrimaryCodeType.RBCS_TAXONOMY && procedure != null && procedure.containsCategory(codeEntity);
	}

	// Replaces diagPointers with the holder's list, which is the list itself, not a copy.
	public ServiceLine diagPointersHolder(PointersHolder pointersHolder) {
		this.diagPointers = pointersHolder.pointers;
		return this;
	}

	// Called with each claim diagnosis and its zero-based index. With pointers [1, 3], index 2 is
	// added because 3 - 1 = 2. Pointers of zero or below are skipped. A pointer listed twice adds
	// the diagnosis twice. Lines with no pointers collect nothing.
	public void addDiag(CodeEntity claimDiag, int i) {
		if (diagPointers == null)
			return;
		for (Integer diagPointer : diagPointers) {
			if (diagPointer > 0 && diagPointer - 1 == i ) {
				if (diags == null)
					diags = new ArrayList<>();
				diags.add(claimDiag);
			}
		}
	}

	@Override
	public OrgOrPerson getProvider(EntityRole entityRole) {
		return ProvidersUtils.findProvider(entityRole, providers);
	}

	// Order is revenue, procedure and drug codes (each followed by its original), then adjustment
	// reasons, then remarks. Null entries are skipped.
	public List<CodeEntity> allCodeEntities() {
		List<CodeEntity> allCodeEntities = new ArrayList<>();
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, revenueCode);
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalRevenueCode);
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, procedure);
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalProcedure);
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, drug);
		CollectionUtils.addLineCodeEnt(this, allCodeEntities, originalDrug);
		List<Adjustment> adjs = getAllAdjustments();
		if (adjs != null) {
			for (Adjustment adj : adjs)
				CollectionUtils.addIfNotNull(allCodeEntities, adj.reason());
		}
		if (remarks != null) {
			for (CodeEntity remark : remarks)
				CollectionUtils.addIfNotNull(allCodeEntities, remark);
		}
		return allCodeEntities;
	}

	// Sums only the adjustments list, not the adjustments held inside adjudications.
	@JsonIgnore
	public BigDecimal getTotalAdjustmentAmount() {
		return Adjustment.sumAdjustments(adjustments, null);
	}

	// Returns the ALLOWED_ACTUAL entry among the supplemental amounts.
	@JsonIgnore
	public BigDecimal getAllowedAmount() {
		return Amount.findAmountByType(supplementalAmounts, AmountType.ALLOWED_ACTUAL);
	}

	// When adjudications are present, even ones without adjustments, the result is built from them
	// alone and the line-level adjustments list is ignored.
	@JsonIgnore
	public List<Adjustment> getAllAdjustments() {
		if (adjudications != null) {
 			List<Adjustment> allAdjustments = new ArrayList<>();
			for (LineAdjudication adjudication : adjudications) {
				if (adjudication.adjustments() != null)
					allAdjustments.addAll(adjudication.adjustments());
			}
			return allAdjustments;
		} else
			return adjustments == null ? List.of() : adjustments;
	}

	// Target for the composite diagnosis pointer element; each mapped "pointer" value is appended
	// to the list.
	@ToString
	public static class PointersHolder {
		@EdiElt("pointer")
		private final List<Integer> pointers = new ArrayList<>();
	}

	// This and the following accessors return an immutable empty list for a null field and the
	// live list otherwise, so callers must not add to an empty result.
	public List<Adjustment> adjustments() {
		return adjustments == null ? List.of() : adjustments;
	}
	public List<LineAdjudication> adjudications() {
		return adjudications == null ? List.of() : adjudications;
	}
	public List<Amount> supplementalAmounts() {
		return supplementalAmounts == null ? List.of() : supplementalAmounts;
	}
	public List<Quantity> supplementalQuantities() {
		return supplementalQuantities == null ? List.of() : supplementalQuantities;
	}
	public List<Attachment> attachments() {
		return attachments == null ? List.of() : attachments;
	}
	public List<CodeEntity> remarks() {
		return remarks == null ? List.of() : remarks;
	}
	public List<String> remarkCodes() {
		return remarkCodes == null ? List.of() : remarkCodes;
	}
	public List<Reference> serviceIds() {
		return serviceIds == null ? List.of() : serviceIds;
	}
	public List<Reference> renderingProviderIds() {
		return renderingProviderIds == null ? List.of() : renderingProviderIds;
	}
	public List<ToothInfo> toothInfos() {
		return toothInfos == null ? List.of() : toothInfos;
	}
	public List<Integer> diagPointers() {
		return diagPointers == null ? List.of() : diagPointers;
	}
	public List<CodeEntity> diags() {
		return diags == null ? List.of() : diags;
	}	
	public List<String> fixedFormatRecords() {
		return fixedFormatRecords == null ? List.of() : fixedFormatRecords;
	}	

}
