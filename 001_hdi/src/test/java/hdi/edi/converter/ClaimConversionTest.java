/*
 * Converts the bundled professional, institutional and dental 837 samples with the shared test
 * converter and checks where each EDI value lands in the claim JSON. Each test first asserts the
 * exact list of object types, so any parsing warning, which would be written as an extra object,
 * fails it. Values are compared as text at JSON pointers, numbers included, and people or
 * organizations in a providers array are found by their entityRole rather than their position.
 */
package hdi.edi.converter;

import static hdi.edi.converter.ConverterTestSupport.assertAt;
import static hdi.edi.converter.ConverterTestSupport.byRole;
import static hdi.edi.converter.ConverterTestSupport.convert;
import static hdi.edi.converter.ConverterTestSupport.converter;
import static hdi.edi.converter.ConverterTestSupport.ediFile;
import static hdi.edi.converter.ConverterTestSupport.objectTypes;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClaimConversionTest {

    @Test
    void convertsProfessionalClaims() throws Exception {
        JsonNode claims = convert(converter(OutputFormat.JSON, false), ediFile("837p.edi"));
        // parsing warnings would follow the claims as extra objects
        assertEquals(List.of("CLAIM", "CLAIM"), objectTypes(claims));

        JsonNode claim = claims.get(0);
        // transactionType tells the three 837 variants apart: PROF here, INST and DENTAL in the
        // tests below.
        assertAt("PROF", claim, "/transaction/transactionType");
        assertAt("PCN1001", claim, "/patientControlNumber");
        // Amounts are compared as text, so the expected form is 250.0, not 250.
        assertAt("250.0", claim, "/chargeAmount");
        assertAt("Y", claim, "/providerSignatureIndicator"); // CLM06 by position
        assertAt("OFFICE", claim, "/placeOfServiceType");
        assertAt("1", claim, "/frequencyCode/code");
        assertAt("IL", claim, "/accidentState"); // CLM11 composite
        assertAt("20.0", claim, "/patientPaidAmount");
        // Dates come out in ISO form, year-month-day.
        assertAt("2024-01-05", claim, "/onsetOfCurrentIllnessOrInjuryDate");
        assertAt("2024-01-04", claim, "/accidentDate");
        assertAt("2024-01-11", claim, "/serviceDateTo");
        assertAt("PA998877", claim, "/priorAuthorizationNumber");
        assertAt("REF445566", claim, "/referralNumber");
        assertAt("MRN00112233", claim, "/medicalRecordNumber");
        assertAt("PATIENT REPORTS LOWER BACK PAIN AFTER A MINOR CAR ACCIDENT", claim, "/claimNote");

        // The billing provider is its own object; other claim-level providers, such as referring
        // and rendering, sit in the providers array.
        JsonNode billing = claim.path("billingProvider");
        assertAt("1234567893", billing, "/identifier");
        assertAt("123456789", billing, "/taxId");
        assertAt("SUITE 200", billing, "/address/line2");
        assertAt("207Q00000X", billing, "/providerTaxonomy/code");
        // byRole returns the first match or a missing node whose text is empty, so an absent role
        // fails on the value comparison.
        assertAt("SMITH", byRole(claim.path("providers"), "REFERRING"), "/lastNameOrOrgName");
        JsonNode rendering = byRole(claim.path("providers"), "RENDERING");
        assertAt("1234567892", rendering, "/identifier");
        assertAt("208D00000X", rendering, "/providerTaxonomy/code");
        // Secondary ids of the rendering provider are kept in order under additionalIds.
        assertAt("RB00112", rendering, "/additionalIds/0/identification");

        JsonNode subscriber = claim.path("subscriber");
        assertAt("MEM100200", subscriber, "/person/identifier");
        assertAt("1980-02-14", subscriber, "/person/birthDate");
        assertAt("SELF", subscriber, "/relationshipType");
        assertAt("COMMERCIAL", subscriber, "/insurancePlanType");
        assertAt("PAYER001", subscriber, "/payer/identifier");
        // Index 0 is the first other subscriber; its payer, paid amount, payer claim control
        // number and adjustments stay grouped on it.
        JsonNode other = claim.path("otherSubscribers").get(0);
        assertAt("MARY", other, "/person/firstName");
        assertAt("PAYER002", other, "/payer/identifier");
        assertAt("200.0", other, "/payerPaidAmount");
        assertAt("OPCCN0001", other, "/payerClaimControlNumber");
        assertAt("30.0", other, "/adjustments/0/amount");

        // Diagnoses form one ordered list; the first carries the principal subType and the rest
        // keep their order, so index 2 is the third code.
        assertAt("ICD_10_PRINCIPAL", claim, "/diags/0/subType");
        assertAt("M5450", claim, "/diags/0/code");
        assertAt("R519", claim, "/diags/2/code");

        // Service lines keep their file order in serviceLines.
        JsonNode line = claim.at("/serviceLines/0");
        assertAt("LINE0001", line, "/sourceLineId");
        assertAt("99214", line, "/procedure/code");
        assertAt("25", line, "/procedure/modifiers/0/code");
        assertAt("150.0", line, "/chargeAmount");
        assertAt("UNIT", line, "/unitType");
        assertAt("1", line, "/unitCount");
        assertAt("2", line, "/diagPointers/1");
        assertAt("EXTENDED VISIT", line, "/lineNote");
        // Here PAYER002, the same payer as the first other subscriber, paid 100.0 on this line
        // with its own adjustments and paid date.
        JsonNode adjudication = line.at("/adjudications/0");
        assertAt("PAYER002", adjudication, "/payerIdentifier");
        assertAt("100.0", adjudication, "/paidAmount");
        assertAt("45", adjudication, "/adjustments/0/reasonCode");
        assertAt("2024-01-20", adjudication, "/paidDate");
        line = claim.at("/serviceLines/1");
        assertAt("59", line, "/procedure/modifiers/1/code");
        assertAt("2024-01-11", line, "/serviceDateTo");
        // Service lines have their own providers array, searched by role just as at claim level.
        assertAt("GREEN", byRole(line.path("providers"), "RENDERING"), "/lastNameOrOrgName");

        // The second claim covers values the first does not, such as an initial treatment date and
        // a patient apart from the subscriber.
        claim = claims.get(1);
        assertAt("PCN1002", claim, "/patientControlNumber");
        assertAt("180.5", claim, "/chargeAmount");
        assertAt("2024-01-08", claim, "/initialTreatmentDate");
        assertAt("JOHNSON", claim, "/subscriber/person/lastNameOrOrgName");
        assertAt("EMMA", claim, "/patient/person/firstName");
        assertAt("2012-06-20", claim, "/patient/person/birthDate");
        // relationshipType CHILD marks a patient other than the subscriber, unlike SELF on the
        // first claim's subscriber.
        assertAt("CHILD", claim, "/patient/relationshipType");
        assertAt("11", claim, "/serviceLines/0/placeOfServiceCode");
        assertAt("QW", claim, "/serviceLines/1/procedure/modifiers/0/code");
    }

    @Test
    void convertsInstitutionalClaim() throws Exception {
        // The 837i sample holds one claim.
        JsonNode claims = convert(converter(OutputFormat.JSON, false), ediFile("837i.edi"));
        assertEquals(List.of("CLAIM"), objectTypes(claims));

        JsonNode claim = claims.get(0);
        assertAt("INST", claim, "/transaction/transactionType");
        // Institutional claims carry a facility code with subType FACILITY_TYPE.
        assertAt("FACILITY_TYPE", claim, "/facilityCode/subType");
        assertAt("11", claim, "/facilityCode/code");
        assertAt("1", claim, "/frequencyCode/code");
        assertAt("1", claim, "/admissionTypeCode");
        assertAt("7", claim, "/admissionSourceCode");
        assertAt("01", claim, "/patientStatusCode");
        assertAt("2024-01-05", claim, "/statementDateTo");

        // Diagnosis subTypes follow list order: principal, admitting, reason for visit, external
        // cause, then index 4, whose subType is not checked.
        assertAt("ICD_10_PRINCIPAL", claim, "/diags/0/subType");
        assertAt("I214", claim, "/diags/0/code");
        assertAt("Y", claim, "/diags/0/presentOnAdmissionIndicator");
        assertAt("ICD_10_ADMITTING", claim, "/diags/1/subType");
        assertAt("ICD_10_REASON_FOR_VISIT", claim, "/diags/2/subType");
        assertAt("ICD_10_EXTERNAL_CAUSE_OF_INJURY", claim, "/diags/3/subType");
        assertAt("E119", claim, "/diags/4/code");
        // The DRG is a single object, while ICD-10-PCS procedures form a list whose first entry is
        // the principal one, with its own date.
        assertAt("282", claim, "/drg/code");
        assertAt("ICD_10_PCS_PRINCIPAL", claim, "/procs/0/subType");
        assertAt("02703ZZ", claim, "/procs/0/code");
        assertAt("2024-01-02", claim, "/procs/0/occurrenceDate");
        assertAt("ICD_10_PCS", claim, "/procs/1/subType");
        // Occurrence spans, occurrences, values and conditions are separate lists; valueInfos
        // index 1 holds an amount of 250.0.
        assertAt("2023-12-22", claim, "/occurrenceSpans/0/occurrenceEndDate");
        assertAt("11", claim, "/occurrences/0/code");
        assertAt("250.0", claim, "/valueInfos/1/amount");
        assertAt("39", claim, "/conditions/0/code");

        // ATTENDING, OPERATING and OTHER_OPERATING are looked up in the same providers array as
        // the professional roles.
        JsonNode providers = claim.path("providers");
        assertAt("JONES", byRole(providers, "ATTENDING"), "/lastNameOrOrgName");
        assertAt("207RC0000X", byRole(providers, "ATTENDING"), "/providerTaxonomy/code");
        assertAt("NGUYEN", byRole(providers, "OPERATING"), "/lastNameOrOrgName");
        assertAt("PATEL", byRole(providers, "OTHER_OPERATING"), "/lastNameOrOrgName");

        // Institutional lines carry revenue codes; the first counts in DAYS and the second also
        // has a procedure code.
        assertAt("0120", claim, "/serviceLines/0/revenueCode/code");
        assertAt("DAYS", claim, "/serviceLines/0/unitType");
        assertAt("0300", claim, "/serviceLines/1/revenueCode/code");
        assertAt("80053", claim, "/serviceLines/1/procedure/code");
    }

    @Test
    void convertsDentalClaim() throws Exception {
        // The 837d sample holds one dental claim.
        JsonNode claims = convert(converter(OutputFormat.JSON, false), ediFile("837d.edi"));
        assertEquals(List.of("CLAIM"), objectTypes(claims));

        JsonNode claim = claims.get(0);
        assertAt("DENTAL", claim, "/transaction/transactionType");
        assertAt("2023-11-01", claim, "/orthodonticBandingDate");
        // Month counts are compared as text like amounts, hence 24.0.
        assertAt("24.0", claim, "/orthodonticInfo/treatmentMonthsCount");
        assertAt("18.0", claim, "/orthodonticInfo/treatmentMonthsRemainingCount");
        // toothStatuses index 2, the third entry, gives tooth 32 with status E.
        assertAt("32", claim, "/toothStatuses/2/toothNumber");
        assertAt("E", claim, "/toothStatuses/2/statusCode");
        assertAt("PRED7788", claim, "/predeterminationOfBenefitsIdentifier");

        JsonNode providers = claim.path("providers");
        assertAt("WHITE", byRole(providers, "RENDERING"), "/lastNameOrOrgName");
        assertAt("REYES", byRole(providers, "ASSISTANT_SURGEON"), "/lastNameOrOrgName");
        assertAt("STONE", byRole(providers, "SUPERVISING"), "/lastNameOrOrgName");
        // Assistant surgeon, supervising and the service facility all sit in the claim's providers
        // array.
        assertAt("BRIGHT SMILES DOWNTOWN", byRole(providers, "SERVICE_FACILITY"), "/lastNameOrOrgName");

        JsonNode lines = claim.path("serviceLines");
        // All four dental lines are kept.
        assertEquals(4, lines.size());
        // Dental procedure codes carry subType ADA.
        assertAt("ADA", lines.get(0), "/procedure/subType");
        assertAt("D2391", lines.get(0), "/procedure/code");
        assertAt("30", lines.get(0), "/toothInfos/0/code");
        // Each tooth entry keeps its surface codes as a list; index 2 is the third surface.
        assertAt("D", lines.get(0), "/toothInfos/0/surfaceCodes/2");
        assertAt("20", lines.get(1), "/oralCavityDesignationCodes/1");
        // The second line names its own rendering provider, with a taxonomy code.
        assertAt("1223P0300X", byRole(lines.get(1).path("providers"), "RENDERING"), "/providerTaxonomy/code");
        assertAt("R", lines.get(2), "/prosthesisCrownOrInlayCode");
        assertAt("2015-06-01", lines.get(2), "/priorPlacementDate");
        assertAt("I", lines.get(2), "/toothInfos/0/surfaceCodes/1");
        assertAt("2025-11-01", lines.get(3), "/treatmentCompletionDate");
    }
}
