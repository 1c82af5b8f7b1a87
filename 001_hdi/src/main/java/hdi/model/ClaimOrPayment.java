/*
 * Holds one claim (837) or payment (835) parsed from EDI segments, as the shared base that
 * concrete subclasses fill through populateFromSegInitial, addCodeEntityForSeg and addLine. Once
 * the lines are in, prepDerived works out service and overall date ranges, prepNormalizedCodeEnts
 * merges code entities by code and type with per-code line totals, prepForPersistence assigns an
 * id, creation time and period strings, and prepSearchWords gathers search tokens. preparePeriods
 * reads dateFrom, which only populateEarliestAndLatestDates sets, so prepDerived has to run before
 * prepForPersistence for the periods to be filled. transaction must be set before facility codes,
 * the institutional check or search words are used, since each dereferences it.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import hdi.codeedit.Issue;
import hdi.codeedit.QualityScore;
import hdi.codeent.CodeEntity;
import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.csv.PaymentCsv;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.CarcRarcType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Adjustment;
import hdi.model.payment.Payment;
import hdi.util.DateRange;
import hdi.util.DateUtils;
import hdi.util.FormattingUtils;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.annotation.Transient;

@Getter
@Setter
@ToString
@Accessors(fluent = true, chain = true)
public abstract class ClaimOrPayment implements EdiEntity, RootObj {
	
	
	/**
	 * Filled with a fresh ObjectId hex string by generateId each time prepForPersistence runs.
	 */
	@EdiElt.Exclude
	@Prop(masterClass = PaymentCsv.class)
	@ToString.Exclude
	protected String id;
	@Prop(desc = {"837:Type of this object, set to 'CLAIM'",
			"835:Type of this object, set to 'PAYMENT'"})
	@EdiElt.Exclude
	@ToString.Exclude
	protected ObjectType objectType;
	
	@EdiElt( { "patient_account_number", "patient_control_number" })
	@Prop(
			edi = { "835:CLP01", "837:CLM01" },
			desc = "Identifier used to track a claim from creation by the health care provider through payment",
			isRequired = true)
	protected String patientControlNumber;
	
	@Prop(edi = {"835:CLP02", "837:CLM02"}, isRequired = true)
	protected BigDecimal chargeAmount;
	
	@Prop(edi = "CLP04", tran = TransactionType.PAYMENT, isRequired = true)
	protected BigDecimal paymentAmount;
	
	@EdiElt.Exclude
	@JsonIgnore
	@ToString.Exclude
	private String transactionId;
	
	@EdiElt("patient_amount_paid")
	@Prop(tran = {TransactionType.PROF, TransactionType.DENTAL}, amtType = AmountType.PATIENT_PAID)
	protected BigDecimal patientPaidAmount;
	
	@Transient
	@JsonIgnore
	@EdiElt.Exclude
	@ToString.Exclude
	private List<EdiSeg> ediSegs = new ArrayList<>();
	
	
	/**
	 * Built by normalizeCodeEnts with one entry per distinct codeAndType key; entries are appended
	 * and the list is never cleared here.
	 */
	@EdiElt.Exclude
	@JsonIgnore
	@ToString.Exclude
	protected List<NormalizedCodeEntity> codeEnts = new ArrayList<>();
	
	/**
	 * Set only by addFacilityCodeOrPoS, after the code has been cleaned, so it holds the cleaned
	 * value.
	 */
	@EdiElt.Exclude
	@Prop(edi = { "835:CLP08", "837:CLM05-1" }, objType = ObjType.FACILITY,
			desc = "Place of service code (professional/dental) or UB facility code (institutional) from the original claim",
			ignoreForEdiGen = true,
			required = {"835:N", "837:Y"})
	protected CodeEntity facilityCode;
	
	@EdiElt.Exclude
	protected PlaceOfServiceType placeOfServiceType;
	
	@EdiElt.Exclude
	@Prop(edi = { "835:CLP09", "837:CLM05-3" }, objType = ObjType.CODE,
			codeLookupQuery = "type=frequency_code",
			ignoreForEdiGen = true,
			required = {"835:N", "837:Y"})
	protected CodeEntity frequencyCode;
	
	// Is this claim/payment (not) a replacement/correction/void of an earlier one
	@JsonIgnore
	@EdiElt.Exclude
	@Setter(AccessLevel.NONE)
	private boolean isOriginalClaim = true;
	
	@EdiElt({"claim_statement_period_start",  "statement_from_and_to_date"})
	@Prop(tran = {TransactionType.INST, TransactionType.PAYMENT},
			relatedFieldName = "837:statementDateTo",
			dateType = {DateType.STATEMENT, DateType.STATEMENT_PERIOD_START})
	private LocalDate statementDateFrom;
	
	@EdiElt({"claim_statement_period_end",  "statement_from_and_to_date_to"})
	@Prop(tran = {TransactionType.INST, TransactionType.PAYMENT},
			dateType = {DateType.STATEMENT, DateType.STATEMENT_PERIOD_END})
	private LocalDate statementDateTo;
	
	// broadest date range from statement dates and service line dates
	@JsonIgnore
    protected LocalDate dateFrom;

	/**
	 * Falls back to dateFrom when neither service lines nor statement dates give an end date.
	 */
	@JsonIgnore
	protected LocalDate dateTo;
	
	/**
	 * Derived from dateFrom by preparePeriods; stays null when dateFrom is null.
	 */
	@JsonIgnore
	private String yearMonthPeriod;  // example 2019-08
	
	@JsonIgnore
	private String yearPeriod; // example 2019
	
	// earliest and latest service line dates
	@EdiElt.Exclude
	@Prop(isDerived = true, desc = "The earliest service date from service lines")
	protected LocalDate serviceDateFrom;
	
	@EdiElt.Exclude
	@Prop(isDerived = true, desc = "The latest service date from service lines")
	protected LocalDate serviceDateTo;
	
	@EdiElt.Exclude
	@Prop(objType = ObjType.SUBSCRIBER,
			loop = { "835:2100", "837:2000B" },
			desc = {"835:The insured (subscriber) from the original claim if the insured is different from the patient",
					"837:The insured (subscriber)"})
	protected PatientSubscriber subscriber;
	
	@EdiElt.Exclude
	@Prop(objType = ObjType.PATIENT,
			loop = { "835:2100", "837:2110CA" },
			desc = {"835:The insured (subscriber) or patient from the original claim",
					"837:Patient if different from the the insured (subscriber)"})
	protected PatientSubscriber patient;
	
	@EdiElt.Exclude
	@Prop(objType = ObjType.OTHER_SUBSCRIBER,
			loop = { "835:2100", "837:2320" },
			desc = {"835:Other subscriber; only one other subscriber is allowed on 835",
					"837:Other subscribers and their payer's information"})
	protected List<PatientSubscriber> otherSubscribers;
	
	/**
	 * No setter, so lines enter only through addLine, which keeps each line's index equal to its
	 * position.
	 */
	@Prop(name = "serviceLines", loop = { "835:2110", "837:2400" }, desc = "Service lines", objType = ObjType.LINE)
	@JsonProperty("serviceLines")
	@Setter(AccessLevel.NONE)
	@ToString.Exclude
	protected List<ServiceLine> lines = new ArrayList<>();
	
	@EdiElt.Exclude
	@Prop(objType = ObjType.TRANSACTION, desc = "Parent EDI transaction for this object")
	@JsonProperty("transaction")
	@ToString.Exclude
	protected EdiTransaction transaction;
	
	@JsonIgnore
	private List<Issue> issues;
	
	@JsonIgnore
	private QualityScore qualityScore;
	
	@LastModifiedDate
	private LocalDateTime updateTimestamp;
	
	@CreatedDate
	private LocalDateTime createTimestamp;
	
	
	/**
	 * Returns ZERO instead of null so callers can add to it; code inside this class that reads the
	 * field directly can still see null.
	 */
	public BigDecimal chargeAmount() {
		return chargeAmount != null ? chargeAmount : BigDecimal.ZERO;
	}
	
	/**
	 * A missing list reads as an empty immutable list.
	 */
	public List<Issue> issues() {
		return issues == null ? List.of() : issues;
	}
	
	@Override
	public abstract void populateFromSegInitial(EdiSeg seg, EdiParsingResults results);
	
    /**
     * Populates the frequency code, or the place of service / facility type; other code types are ignored
     */
	@Override
	public void addCodeEntityForSeg(CodeEntity codeEntity) {
		// codeEntity and its subType must be non-null here, since the second test calls equals on
		// subType.
		if (codeEntity.subType() == UbCodeType.FREQUENCY_CODE) {
			frequencyCode = codeEntity;
			// Only the exact code "1" marks an original claim; any other frequency code, for
			// example "7", sets the flag to false.
			isOriginalClaim = frequencyCode.code().equals("1");
		}
		else if (codeEntity.subType().equals(UbCodeType.FACILITY_TYPE)) {
			addFacilityCodeOrPoS(codeEntity);
		}
	}

	private void addFacilityCodeOrPoS(CodeEntity codeEntity) {
		// The code is cleaned in place before it is stored and looked up, so facilityCode and
		// placeOfServiceType agree.
		codeEntity.code(PlaceOfServiceType.cleanupCode(codeEntity.code()));
		facilityCode = codeEntity;
		// First resolved as a place-of-service code against the transaction's own type.
		placeOfServiceType = PlaceOfServiceType.fromCode(transaction.transactionType(), codeEntity.code());
		codeEntity.subType(UbCodeType.PLACE_OF_SERVICE);
		
		// For institutional data the same code is re-tagged as a facility type and resolved
		// against INST, replacing the earlier result.
		if (isInstClaimOrPayment()) {
			codeEntity.subType(UbCodeType.FACILITY_TYPE);
			placeOfServiceType = PlaceOfServiceType.fromCode(TransactionType.INST, codeEntity.code());
		}
	}
	
	@JsonIgnore
	public String getPlaceOfServiceCodeDesc() {
		// Starts from the type's professional codes and prefers the stored facility code when
		// there is one; placeOfServiceType must be non-null.
		var code = placeOfServiceType().profCodes();
		if (facilityCode != null) code = facilityCode.code();
		return FormattingUtils.formatCodeDesc(code, placeOfServiceType.description());
	}

	@JsonIgnore
	public boolean isInstClaimOrPayment() {
		// True for any INST transaction, and also for a payment whose contents look institutional.
		return transaction.transactionType() == TransactionType.INST || isInstPayment();
	}

	@JsonIgnore
	private boolean isInstPayment() {
		// A payment counts as institutional when any line has a revenue code; with no revenue
		// codes it still counts if a DRG is set.
		if (this instanceof Payment) {
			Payment payment = (Payment) this;
			for (var line : payment.lines()) {
				if (line.revenueCode() != null) return true;
			}
			return payment.drg() != null;
		}
		return false;
	}
	
	public List<ServiceLine> lines() {
		return Collections.unmodifiableList(lines);
	}
	
	@JsonIgnore
	public PatientSubscriber getPatientOrSubscriber() {
		return patient != null ? patient : subscriber;
	}
	
	/**
	 * One map is shared by both passes, so a category whose code and type match a direct code
	 * merges into that entry instead of adding a second one.
	 */
	protected void prepNormalizedCodeEnts(Collection<CodeEntity> allCodeEntities) {
		Map<String, NormalizedCodeEntity> normCodeEntByCode = new HashMap<>();
		
		normalizeCodeEnts(normCodeEntByCode, allCodeEntities);
		
		// normalize categories
		var categories = new ArrayList<CodeEntity>();
		for (var codeEnt : allCodeEntities) {
			if (codeEnt.categories() != null) {
				categories.addAll(codeEnt.categories());
			}
		}
		normalizeCodeEnts(normCodeEntByCode, categories);
		
	}

	private void normalizeCodeEnts(Map<String, NormalizedCodeEntity> normCodeEntByCode, Collection<CodeEntity> codeEntities) {
		for (var codeEnt : codeEntities) {
			// Duplicates merge into the first entry; metrics are computed only when an entry is
			// first created.
			var key = codeEnt.codeAndType();
			var normalizedCodeEntity = normCodeEntByCode.get(key);
			if (normalizedCodeEntity != null) {
				normalizedCodeEntity.merge(codeEnt);
			}
			else {
				normalizedCodeEntity = new NormalizedCodeEntity(codeEnt);
				normCodeEntByCode.put(key, normalizedCodeEntity);
				
				codeEnts.add(normalizedCodeEntity);
				
				updateNormalizedCodeEntsMetrics(normalizedCodeEntity, codeEnt);
			}
		}
	}
	
	/**
	 * Totals the lines that contain the code; if none do, the claim-level amounts and the full
	 * line count stand in.
	 */
	private void updateNormalizedCodeEntsMetrics(NormalizedCodeEntity normalizedCodeEntity, CodeEntity codeEntity) {
		// update metrics
		var lineCounter = 0;
		var chargeAmount = BigDecimal.ZERO;
		var paidAmount = BigDecimal.ZERO;
		var adjustmentAmount = BigDecimal.ZERO;
		var lines = lines();
		for (var line : lines) {
			if (line.containsCodeEntity(codeEntity)) {
				lineCounter++;
				if (line.chargeAmount() != null) chargeAmount = chargeAmount.add(line.chargeAmount());
				if (line.paidAmount() != null) paidAmount = paidAmount.add(line.paidAmount());
				if (codeEntity.subType() == CarcRarcType.CARC) {
					adjustmentAmount = adjustmentAmount.add(Adjustment.sumAdjustments(line.adjustments(), codeEntity.code()));
				}
				else {
					adjustmentAmount = adjustmentAmount.add(line.getTotalAdjustmentAmount());
				}
			}
		}
		if (lineCounter > 0) {
			normalizedCodeEntity.lineCount(lineCounter);
			normalizedCodeEntity.chargeAmount(chargeAmount);
			normalizedCodeEntity.paymentAmount(paidAmount);
		}
		else  {
			normalizedCodeEntity.lineCount(lines.size());
			normalizedCodeEntity.chargeAmount(this.chargeAmount);
			normalizedCodeEntity.paymentAmount(paymentAmount);
			// The adjustment set here is always replaced below, since one of the three branches
			// that follow always sets adjustmentAmount.
			normalizedCodeEntity.adjustmentAmount(paymentAmount);
		}
		// For a CARC code, claim-level adjustments with that code are added to the line sums: line
		// adjustments of 10 and 5 under code 45 plus a claim adjustment of 20 under 45 give 35.
		if (codeEntity.subType() == CarcRarcType.CARC) {
			adjustmentAmount = adjustmentAmount.add(Adjustment.sumAdjustments(adjustments(), codeEntity.code()));
			normalizedCodeEntity.adjustmentAmount(adjustmentAmount);
		}
		else if (lineCounter > 0) {
			normalizedCodeEntity.adjustmentAmount(adjustmentAmount);
		}
		else {
			// In this class getTotalClaimAdjustmentAmount returns null, so this stores null unless
			// a subclass overrides it.
			normalizedCodeEntity.adjustmentAmount(getTotalClaimAdjustmentAmount());
		}
	}
	
	/**
	 * Computes only while serviceDateFrom is unset, so dates already present are kept.
	 */
	protected void populateServiceDatesRange() {
		if (serviceDateFrom == null) {
			var range = calcWidestServiceDateRange();
			serviceDateFrom = range.from();
			serviceDateTo = range.to();
		}
	}

	/**
	 * Gives the same range as populateEarliestAndLatestDates but returns it without storing
	 * anything, and always recomputes the service range.
	 */
	private DateRange calcWidestDateRange() {
		var range = calcWidestServiceDateRange();
		var earliest = DateUtils.earliest(range.from(), statementDateFrom);
		var latest = DateUtils.latest(range.to(), statementDateTo);
		if (latest == null) latest = earliest;
		return new DateRange(earliest, latest);
	}
	
	protected void populateEarliestAndLatestDates() {
		populateServiceDatesRange();

		// The overall range runs from the earlier of the service and statement starts to the later
		// of their ends; with no end date the range shrinks to the single day dateFrom.
		dateFrom = DateUtils.earliest(serviceDateFrom, statementDateFrom);
		dateTo = DateUtils.latest(serviceDateTo, statementDateTo);
		if (dateTo == null) dateTo = dateFrom;
		
	}
	
	/**
	 * Example: dateFrom 2019-08-05 gives yearPeriod "2019", month 8 padded to "08", and
	 * yearMonthPeriod "2019-08".
	 */
	protected void preparePeriods() {
		var dt = dateFrom();
		if (dt != null) {
			yearPeriod = Integer.toString(dt.getYear());
			var month = dt.getMonth().getValue();
			var monthStr = StringUtils.leftPad(Integer.toString(month), 2, '0');
			yearMonthPeriod = yearPeriod + "-" + monthStr;
		}
	}
	
	/**
	 * Collects raw strings from codes, dates, file info and people, then tokenizes them all in one
	 * pass at the end.
	 */
	protected Set<String> prepSearchWords() {
		Set<String> tokens = new HashSet<>();
		
		if (placeOfServiceType != null) tokens.add(placeOfServiceType.description());
		if (transaction.transactionType() != null)
			tokens.add(transaction.transactionType().description());
		
		tokens.add(patientControlNumber);
		
		if (yearMonthPeriod() != null)
			tokens.add(yearMonthPeriod());
		if (serviceDateFrom != null)
			tokens.add(serviceDateFrom.toString());
		
		
		tokens.addAll(transaction.fileInfo().searchWords());
		
		if (codeEnts != null && !codeEnts.isEmpty()) {
			for (NormalizedCodeEntity codeEnt : codeEnts) {
				tokens.addAll(codeEnt.searchWords());
			}
		}
		
		if (patient != null) {
			// Calling prepForPersistence on the patient is a side effect of building search words,
			// run before the person's words are read.
			patient.prepForPersistence();
			
			tokens.addAll(patient.person().searchWords());
		}
		
		// The subscriber and each other subscriber contribute the words of both their person and
		// their payer.
		prepSubscriberSearchWords(tokens, subscriber);
		
		if (otherSubscribers != null) {
			otherSubscribers.forEach(subscriber -> prepSubscriberSearchWords(tokens, subscriber));
		}
		
		return SearchWordsUtils.tokenizeTextFields(tokens);
	}
	
	private void prepSubscriberSearchWords(Set<String> tokens, PatientSubscriber subscriber) {
		if (subscriber != null) {
			SearchWordsUtils.prepPersonSearchWords(tokens, subscriber.person());
			SearchWordsUtils.prepPersonSearchWords(tokens, subscriber.payer());
		}
	}

	/**
	 * With no lines both ends are null. Lines ending 3/1, 3/10 and 3/5 give a maximum of 3/10.
	 * While the maximum is still null it takes a line's end date even when that is null, and a
	 * later null end never replaces a date already found.
	 */
	public DateRange calcWidestServiceDateRange() {
		LocalDate minDate = null;
		LocalDate maxDate = null;
		
		for (var line : lines) {
			// track the earliest start date and the latest end date across the lines
			minDate = DateUtils.earliest(minDate, line.serviceDateFrom());
			if (maxDate == null || (line.serviceDateTo() != null && line.serviceDateTo().isAfter(maxDate))) {
				maxDate = line.serviceDateTo();
			}
		}
		
		return new DateRange(minDate, maxDate);
	}
	
	/**
	 * True as soon as the getter returns non-null for any line, for example a revenue code getter;
	 * false for no lines.
	 */
	public boolean containsCode(Function<ServiceLine, ?> getter) {
		for (var l : lines) {
			if (getter.apply(l) != null) return true;
		}
		return false;
	}

	// sets line index and adds a line
	public void addLine(ServiceLine line) {
		// The index is taken before the add, so indexes are 0-based and match list positions.
		line.index(lines.size());
		lines.add(line);
		
	}

	/**
	 * Each call generates a new id and resets createTimestamp; the periods are built from dateFrom
	 * as it stands.
	 */
	public void prepForPersistence() {
		generateId();
		createTimestamp = LocalDateTime.now();
		preparePeriods();
	}

	protected void generateId() {
		id = ObjectId.get().toHexString();
	}
	
	public void prepDerived() {
		populateEarliestAndLatestDates();
	}
	
	public abstract void prepForApi();
	
	/**
	 * Trims only the diagnosis code entities on each line; lines without diags are skipped.
	 */
	protected void prepLineDiagsForApi() {
		// Remove nice to have attributes
		for (var l : lines) {
			if (l.diags() != null) {
				l.diags().forEach(CodeEntity::trimNiceToHave);
			}
		}
	}
	
	/**
	 * Base value is null; subclasses that carry claim-level adjustments can override it.
	 */
	@JsonIgnore
	public BigDecimal getTotalClaimAdjustmentAmount() {	return null; }
	
	@JsonIgnore
	public List<Adjustment> adjustments() { return null; }
	
}
