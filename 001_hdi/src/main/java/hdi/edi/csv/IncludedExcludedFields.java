package hdi.edi.csv;

import hdi.edi.dict.DictMgr;
import hdi.edi.parser.TransactionType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Specifies which standard fields should be excluded per list (depending on the {@link TransactionType}) and the
 * object conversion schemas. Field patterns may use * as a wildcard.
 */
public class IncludedExcludedFields {
	
	/**
	 * Global excluded fields from all transaction types. Most useful for class fields that occurs under multiple paths.
	 * If fields occur only in one or two select paths, prefer {@link #getExcludedFields(TransactionType)}.
	 */
	private static final Set<String> globalExcludedFields = Set.of("ObjectType", 
			"*provider*gender*", "*provider*BirthDate*",
			"*pay*gender*", "*Pay*BirthDate",
			"*pa*taxonomy*",
			"*entityRole*",
			"*taxonomyType*",  "*desc",
			"*Categories", "*Procedure*Type", "*Procedure*Amount", "*ProcedureModifier*Modifiers", 
			"*Adj*Reason", "*ChangeReason",
			"*Contact*FunctionCode");
	
	/**
	 * Field lists are comma-separated strings; spaces after commas are handled by
	 * CsvUtils.stringListToSet when split.
	 */
	private static final String billingProvExcludedFields = "EntityType, CommunicationNumber";
	
	/**
	 * Payer and payee fields excluded for {@link TransactionType#PAYMENT}.
	 */
	private static final String payerPayeeExcludedFields = "EntityType, TaxId, FirstName, MiddleName";
	
	private static final String paymentPatSubProvExcludedFields = "EntityType,AdditionalIds,TaxId,ContactName,CommunicationNumber,Address, "
			+ "ProviderTaxonomy,BirthDate,Gender, contacts";
	
	/**
	 * Crossover and corrected payers exclude the union of payer and patient/subscriber fields.
	 */
	private static final String paymentCrossoverExcludedFields = payerPayeeExcludedFields + "," + paymentPatSubProvExcludedFields;
	
	private static final String paymentRenderingProvExcludedFields = "EntityType,TaxId,ContactName,CommunicationNumber, Address, ProviderTaxonomy,BirthDate,Gender";
	
	/** Code entry fields to exclude. */
	private static final String codeEntAlwaysExcluded = "EnumName, Type,subType,DescFromClaim, Amount,"
			+ "FormattedCode, OccurrenceDate, occurrenceEndDate, PresentOnAdmissionIndicator, amount, IssuingOrg, StartDate, EndDate, "
			+ "DescFromClaim, fullDesc, ShortDesc, instructionDesc, desc";
	
	private static final String subscriberExcluded = "insurancePlanType, PayerContact*, PayerClaimControlNumber,payerPaidAmount, "
			+ "nonCoveredAmount, remainingPatientLiabilityAmount,adjustment*,provider*,AdditionalIds,PayerFirstName, PayerMiddleName,"
			+ "*CommunicationNumber,*ProviderTaxonomy,*EntityType,"
			+ "PayerPriorAuthorizationNumber,PayerReferralNumber,PayerPredeterminationOfBenefitsIdentifier,"
			+ "propertyCasualtyClaimNumber,inpatientAdjudication,outpatientAdjudication";
	
	/**
	 * The trailing comma leaves an empty entry, which prefixFields turns into the bare prefix
	 * unless the splitter drops empty entries.
	 */
	private static final String subscriber837Excluded = subscriberExcluded + ",Contacts,*ContactName,";
	
	/**
	 * Patients exclude everything subscribers do plus identification and payer fields.
	 */
	private static final String patientExcluded = subscriber837Excluded + ",IdentificationType,Identifier,"
			+ "payer*,*taxId, GroupOrPolicyNumber, GroupName,ClaimFilingIndicatorCode ";
	
	private static final String otherSubExcluded = "insurancePlanType, PayerContact*, Contacts, provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,"
			+ "EntityType,*ProviderTaxonomy,*EntityType,"
			+ "*BirthDate,*Gender,*DeathDate,*Weight,*pregnancy*,Adjustment*Reason,"
			+ "PayerPriorAuthorizationNumber,PayerReferralNumber,PayerPredeterminationOfBenefitsIdentifier,"
			+ "propertyCasualtyClaimNumber,inpatientAdjudication,outpatientAdjudication";

	/**
	 * The ? is kept as written in this pattern.
	 */
	private static final String Tran834GlobalExcludes = "SupplementalIdentifier?Type";
	private static final String providerNameFields = "identifier,lastNameOrOrgName,firstName,middleName";

	/**
	 * @param transactionType
	 *            current CSV Output Handler {@link TransactionType}.
	 * @return the set of excluded field patterns: {@link #globalExcludedFields} plus the fields for the given
	 *         transaction type.
	 */
	public static Set<String> getExcludedFields(TransactionType transactionType) {
		// A LinkedHashSet copy is made because the global set is immutable and the result keeps
		// insertion order.
		Set<String> fields = new LinkedHashSet<>(globalExcludedFields);

		if (transactionType == TransactionType.PAYMENT) {
			// Each exclusion is the prefix joined directly to the field, e.g. "Payer" + "TaxId"
			// gives "PayerTaxId"; no separator is added.
			fields.addAll(prefixFields("Payer", payerPayeeExcludedFields));
			fields.addAll(prefixFields("Payee", payerPayeeExcludedFields));
			fields.addAll(prefixFields("CrossoverCarrier", paymentCrossoverExcludedFields));
			fields.addAll(prefixFields("CorrectedPayer", paymentCrossoverExcludedFields));
			fields.addAll(prefixFields("Patient", paymentPatSubProvExcludedFields));
			fields.addAll(prefixFields("Subscriber", paymentPatSubProvExcludedFields));
			fields.addAll(prefixFields("CorrectedPatient", paymentPatSubProvExcludedFields));
			fields.addAll(prefixFields("OtherSubscriber", paymentPatSubProvExcludedFields));
			fields.addAll(prefixFields("ServiceProvider", paymentRenderingProvExcludedFields));
		} else if (transactionType.isClaim()) {
			fields.addAll(prefixFields("BillingProvider", billingProvExcludedFields));
			fields.addAll(prefixFields("Subscriber", subscriber837Excluded));
			fields.addAll(prefixFields("OtherSubscriber", otherSubExcluded));
			fields.addAll(prefixFields("Patient", patientExcluded));
			// For claims, field exclusions defined in the dictionary for the CSV classes are
			// added; line fields use the "Line" prefix.
			fields.addAll(DictMgr.getExcludedFieldsForTransaction(ClaimCsv.class, transactionType, null));
			fields.addAll(DictMgr.getExcludedFieldsForTransaction(ClaimLineCsv.class, transactionType, "Line"));
		} else if (transactionType == TransactionType.MEMBER_COVERAGE) {
			fields.addAll(prefixFields("Member", subscriberExcluded));
			// Member coverage removes some global exclusions so those fields appear in its output.
			fields.remove("*ChangeReason");
			fields.remove("*entityRole*");
			fields.remove("*Categories");
			fields.remove("*desc");
			fields.add("*Contact*Name");
		}

		return fields;
	}
	
	/**
	 * Default provider conversion schema to reduce repetitive code.
	 */
	private static final ObjectConversionSchema DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema(providerNameFields + ",additionalIds");

	/**
	 * Identifier and name fields only.
	 */
	private static final String nameOnlyFields = "identifier,lastNameOrOrgName";
	private static final String dateFields = "qualifierCode,date";  // Common date class fields
	private static final String refFields = "qualifierCode,identification";  // Common reference class fields
	
	/**
	 * Populate object conversion schemas with specific field orders for each object key on the given {@link TransactionType}.
	 *
	 * @param conversionSchema
	 * @param transactionType
	 */
	public static void populateObjectSchemas(ConversionSchema conversionSchema, TransactionType transactionType) {
		// Procedure schemas are set for every type first; the claim branch below adds the
		// procedure schema again with descFromClaim.
		conversionSchema.addObjectSchema("procedure", "code, modifiers");
		
		conversionSchema.addObjectSchema("originalProcedure", "code, modifiers");
		
		conversionSchema.addDefaultEntObjectSchema("modifier", "providerTaxonomy", "drug");
		
		conversionSchema.addDefaultEntObjectSchema("facility");
		
		if (transactionType.isClaim()) {
			conversionSchema.addObjectSchema("procedure", "code, modifiers, descFromClaim");
			addDefaultProviderSchema(conversionSchema, "referringProvider", "supervisingProvider", "operatingPhysician", "otherOperatingPhysician");
			conversionSchema.addObjectSchema("orderingProvider", providerNameFields + ",additionalIds,address,contacts");
			conversionSchema.addObjectSchema("ambulancePickUp", "address");
			conversionSchema.addObjectSchema("ambulanceDropOff", "lastNameOrOrgName,address");
			conversionSchema.addDefaultEntObjectSchema("condition");

			// Institutional claims use their own diagnosis, procedure and provider schemas; other
			// claim types use the else branch.
			if (transactionType == TransactionType.INST) {
				conversionSchema.addDefaultEntObjectSchema("principalDiag", "admittingDiag", "reasonForVisitDiag", "externalCauseOfInjuryDiag", "drg", "revenueCode");
				conversionSchema.addObjectSchema("otherDiag", "code, presentOnAdmissionIndicator");
				conversionSchema.addObjectSchema("principalProcedure", "code, occurrenceDate");
				conversionSchema.addObjectSchema("otherProcedure", "code, occurrenceDate");
				conversionSchema.addObjectSchema("occurrence", "code, occurrenceDate");
				conversionSchema.addObjectSchema("occurrenceSpan", "code, occurrenceDate, occurrenceEndDate");
				conversionSchema.addObjectSchema("valueInfo", "code, amount");
				conversionSchema.addObjectSchema("attendingProvider", providerNameFields + ",providerTaxonomy,additionalIds");
				addDefaultProviderSchema(conversionSchema, "renderingProvider");
				conversionSchema.addObjectSchema("serviceFacility", nameOnlyFields + ",additionalIds,address");
			} else {
				conversionSchema.addObjectSchema("renderingProvider", providerNameFields + ",providerTaxonomy,additionalIds");
				conversionSchema.addObjectSchema("serviceFacility", nameOnlyFields + ",additionalIds,address,contacts");
				conversionSchema.addObjectSchema("purchasedServiceProvider", "identifier,additionalIds");
				conversionSchema.addDefaultEntObjectSchema("diag", "anesthesiaProcedure");
			}
		} else if (transactionType == TransactionType.MEMBER_COVERAGE) {
			conversionSchema.addObjectSchema("sponsor", nameOnlyFields);
			conversionSchema.addObjectSchema("tpa", nameOnlyFields + ",accountNumber,accountNumber2");
			conversionSchema.addObjectSchema("insurer", nameOnlyFields);
			conversionSchema.addObjectSchema("supplementalIdentifier", refFields);
			conversionSchema.addObjectSchema("statusInfoEffectiveDate", dateFields);
			conversionSchema.addObjectSchema("contractAmount", "qualifierCode,amount");
			conversionSchema.addObjectSchema("coverageDate", dateFields);
			conversionSchema.addObjectSchema("groupOrPolicyNumber", refFields);
			conversionSchema.addObjectSchema("provider",
					providerNameFields + ",entityRole,entityType,address,contacts, "
							+ "changeReason");
			conversionSchema.addObjectSchema("employer", providerNameFields + ",address,contacts");
			conversionSchema.addObjectSchema("school", nameOnlyFields + ",address,contacts");
			conversionSchema.addObjectSchema("responsiblePerson", providerNameFields + ",entityRole,address,contacts");
			conversionSchema.addObjectSchema("custodialParent", providerNameFields + ",address,contacts");
			// The dotted key targets the insurer object nested under HealthCoverages, separate
			// from the top-level insurer key.
			conversionSchema.addObjectSchema("HealthCoverages.insurer", nameOnlyFields + ",entityRole,address,contacts");
			conversionSchema.addObjectSchema("fileEffectiveDate", dateFields);
			conversionSchema.addObjectSchema("dropOffLocation", "lastNameOrOrgName,firstName,middleName,address");
			conversionSchema.addObjectSchema("incorrectMember",
					"lastNameOrOrgName,firstName,middleName,identifier,birthDate,gender,maritalStatusCode,ethnicityCode,citizenshipCode");
		}
	}

	/**
	 * Add the default provider schema (identifier, names and additional ids) to all given object keys.
	 * @param conversionSchema
	 * @param objectKeys              object keys to add the schema for.
	 */
	public static void addDefaultProviderSchema(ConversionSchema conversionSchema, String... objectKeys) {
		for (String objectKey : objectKeys) {
			conversionSchema.addObjectSchema(objectKey, DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA);
		}
	}

	/**
	 * Use the {@link CsvUtils#stringListToSet(String)} method to map comma separated fields to a set.
	 * @param prefix      field prefix.
	 * @param fieldsList  comma separated fields.
	 * @return the set of fields with each represented by the given prefix.
	 */
	static Set<String> prefixFields(String prefix, String fieldsList) {
		// Each comma-separated entry is prefixed separately, keeping the order from the string.
		return prefixFields(prefix, CsvUtils.stringListToSet(fieldsList));
	}
	
	/**
	 * See {@link #prefixField(String, String)} for prefix to field mapping.
	 * @param prefix  field prefix.
	 * @param fields  list of fields.
	 * @return excluded fields, prefixed by the given prefix.
	 */
	static Set<String> prefixFields(String prefix, Collection<String> fields) {
		Set<String> prefixedFields = new LinkedHashSet<>();
		
		for (String f: fields) {
			prefixedFields.add(prefixField(prefix, f));
		}
		return prefixedFields;
	}
	
	/**
	 * @param prefix
	 * @param field
	 * @return the field with the given prefix prepended. 
	 */
	static String prefixField(String prefix, String field) {
		return prefix + field;
	}
}
