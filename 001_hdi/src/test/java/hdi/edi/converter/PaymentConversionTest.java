/*
 * Converts the sample 835 remittance file to JSON with the ConverterTestSupport helpers and checks
 * fields of the resulting objects by JSON Pointer. The file yields, in order, two PAYMENT objects
 * and one PROVIDER_ADJUSTMENT object, so tests address them by position. Another test checks that
 * split and non-split conversion give the same objects once ids are removed, and that
 * EdiParser.parse835 returns payments in batches of the requested size.
 */
package hdi.edi.converter;

import static hdi.edi.converter.ConverterTestSupport.assertAt;
import static hdi.edi.converter.ConverterTestSupport.convert;
import static hdi.edi.converter.ConverterTestSupport.converter;
import static hdi.edi.converter.ConverterTestSupport.ediFile;
import static hdi.edi.converter.ConverterTestSupport.objectTypes;
import static hdi.edi.converter.ConverterTestSupport.withoutIds;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.parser.EdiParser;
import hdi.model.payment.Payment;

import java.util.List;

import org.junit.jupiter.api.Test;

class PaymentConversionTest {

    @Test
    void convertsPaymentsWithAdjustmentsAndServiceLines() throws Exception {
        JsonNode objs = convert(converter(OutputFormat.JSON, false), ediFile("835.edi"));
        // The order follows the file: both claim payments first, then the provider-level
        // adjustment.
        assertEquals(List.of("PAYMENT", "PAYMENT", "PROVIDER_ADJUSTMENT"), objectTypes(objs));

        JsonNode payment = objs.get(0);
        assertAt("PAYMENT", payment, "/transaction/transactionType");
        // Values are compared as text, so amounts appear as the JSON renders them, such as
        // "4760.3" and "1500.0".
        assertAt("4760.3", payment, "/transaction/totalPaymentAmount");
        assertAt("EFT0012345", payment, "/transaction/checkOrEftTraceNumber");
        assertAt("ACME HEALTH PLAN", payment, "/payer/lastNameOrOrgName");
        assertAt("371234567", payment, "/payee/taxId");
        assertAt("PTACCT001", payment, "/patientControlNumber");
        assertAt("1500.0", payment, "/chargeAmount");
        assertAt("1080.0", payment, "/paymentAmount");
        assertAt("PRIMARY", payment, "/claimStatus");
        assertAt("PAYERCTRL0001", payment, "/payerControlNumber");
        assertAt("JANE", payment, "/patient/person/firstName");
        assertAt("MEMB00100", payment, "/subscriber/person/identifier");
        assertAt("1987654320", payment, "/serviceProvider/identifier");
        // Pointer indices are zero-based; /0 is the first element of each list.
        assertAt("GRP7788", payment, "/otherClaimRelatedIds/0/identification");
        assertAt("COVERED", payment, "/supplementalQuantities/0/type");
        assertAt("1.0", payment, "/supplementalQuantities/0/quantity");
        assertAt("CONTRACTUAL", payment, "/adjustments/0/group");
        assertAt("253", payment, "/adjustments/0/reasonCode");
        // Outpatient adjudication remarks are a list; index 1 checks the second remark.
        assertAt("0.8", payment, "/outpatientAdjudication/reimbursementRate");
        assertAt("N130", payment, "/outpatientAdjudication/remarks/1/code");

        // First service line of the first payment, with procedure, modifiers, amounts and
        // adjustments.
        JsonNode line = payment.at("/serviceLines/0");
        assertAt("99214", line, "/procedure/code");
        assertAt("25", line, "/procedure/modifiers/0/code");
        assertAt("700.0", line, "/paidAmount");
        // Index 1 is the line's second adjustment, which belongs to the patient-responsibility
        // group.
        assertAt("PATIENT_RESPONSIBILITY", line, "/adjustments/1/group");
        assertAt("50.0", line, "/adjustments/1/amount");
        assertAt("M15", line, "/remarkCodes/0");
        line = payment.at("/serviceLines/1");
        assertAt("85027", line, "/originalProcedure/code");
        // second reason/amount pair of one CAS
        assertAt("3", line, "/adjustments/2/reasonCode");
        assertAt("40.0", line, "/adjustments/2/amount");

        // The second payment carries inpatient data: a DRG, inpatient adjudication and a crossover
        // carrier.
        payment = objs.get(1);
        assertAt("PTACCT002", payment, "/patientControlNumber");
        assertAt("470", payment, "/drg/code");
        assertAt("3500.0", payment, "/inpatientAdjudication/drgAmount");
        assertAt("MA61", payment, "/inpatientAdjudication/remarks/0/code");
        assertAt("CROSS123", payment, "/crossoverCarrier/identifier");
        assertAt("0120", payment, "/serviceLines/0/revenueCode/code");
        // The adjustment quantity on an institutional line comes through as "1".
        assertAt("1", payment, "/serviceLines/0/adjustments/0/quantity");
    }

    @Test
    void splitModeAndParse835GiveTheSamePayments() throws Exception {
        // Ids are removed from both outputs before comparing, so only the content must match
        // between split and non-split runs.
        JsonNode objs = withoutIds(convert(converter(OutputFormat.JSON, false), ediFile("835.edi")));
        assertEquals(objs, withoutIds(convert(converter(OutputFormat.JSON, true), ediFile("835.edi"))));

        try (EdiParser parser = new EdiParser(ediFile("835.edi"))) {
            // A batch size of 1 returns one payment per call in file order; the third call finds
            // no more payments and returns an empty list. The provider adjustment is not part of
            // these lists.
            assertEquals(List.of("PTACCT001"), pcns(parser.parse835(1)));
            assertEquals(List.of("PTACCT002"), pcns(parser.parse835(1)));
            assertEquals(List.of(), parser.parse835(1));
        }
    }

    /**
     * Patient control numbers of the batch, used to tell which payments it returned.
     */
    private static List<String> pcns(List<Payment> payments) {
        return payments.stream().map(Payment::patientControlNumber).toList();
    }

    @Test
    void convertsProviderAdjustment() throws Exception {
        JsonNode objs = convert(converter(OutputFormat.JSON, false), ediFile("835.edi"));
        // Index 2 is the third object, the provider adjustment that follows both payments.
        JsonNode plb = objs.get(2);

        assertAt("PROVIDER_ADJUSTMENT", plb, "/objectType");
        assertAt("1234567893", plb, "/providerIdentifier");
        assertAt("2024-12-31", plb, "/fiscalPeriodDate");
        assertAt("WO", plb, "/adjustments/0/reason/code");
        assertAt("INV8899", plb, "/adjustments/0/referenceIdentification");
        assertAt("125.0", plb, "/adjustments/0/amount");
        assertAt("L6", plb, "/adjustments/1/reason/code");
        // Amounts keep their sign, so a negative adjustment stays negative.
        assertAt("-5.3", plb, "/adjustments/1/amount");
        assertAt("ACME HEALTH PLAN", plb, "/payer/lastNameOrOrgName");
        // Payer and payee names are carried onto the provider adjustment.
        assertAt("SUNRISE MEDICAL GROUP", plb, "/payee/lastNameOrOrgName");
    }
}
