/*
 * Parses the sample NCPDP B1 request into JSON and checks fields from the header, patient,
 * insurance, claim and pricing sections. These include dates rendered as year-month-day and
 * signed-overpunch amounts decoded to decimals. A second test edits one amount so that its last
 * character is not an overpunch sign, and expects the raw text to pass through.
 */
package hdi.ncpdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.fileinfo.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NcpdpParserTest {

    @Test
    void parsesB1RequestToJson() {
        JsonNode json = new NcpdpParser().parseAsJson(new FileInfo(new File("src/test/resources/ncpdp/b1.txt")), -1);
        assertEquals(1, json.path("transactions").size());
        JsonNode tran = json.path("transactions").get(0);

        JsonNode header = tran.path("transaction_header");
        assertEquals("012345", header.path("bin_number").asText());
        assertEquals("B1", header.path("transaction_code").asText());
        assertEquals("2024-03-15", header.path("date_of_service").asText());

        JsonNode patient = tran.path("patient");
        assertEquals("JORDAN", patient.path("patient_first_name").asText());
        assertEquals("RIVERS", patient.path("patient_last_name").asText());
        assertEquals("1980-05-12", patient.path("date_of_birth").asText());
        assertEquals("MBR987654321", tran.path("insurance").path("cardholder_id").asText());

        JsonNode claim = tran.path("claim");
        assertEquals("00071015523", claim.path("product_service_id").asText());
        // toPlainString keeps the scale, so the quantity must come out with exactly three decimals
        // rather than as 30 or 30.0.
        assertEquals("30.000", claim.path("quantity_dispensed").decimalValue().toPlainString());
        assertEquals(30, claim.path("days_supply").intValue());

        // signed overpunch: '{' is a positive 0, 'E' a positive 5
        JsonNode pricing = tran.path("pricing");
        assertEquals("125.00", pricing.path("ingredient_cost_submitted").decimalValue().toPlainString());
        assertEquals("2.55", pricing.path("dispensing_fee_submitted").decimalValue().toPlainString());
        assertEquals("145.00", pricing.path("usual_and_customary_charge").decimalValue().toPlainString());
        // The expected gross amount due equals ingredient cost plus dispensing fee: 125.00 + 2.55
        // = 127.55.
        assertEquals("127.55", pricing.path("gross_amount_due").decimalValue().toPlainString());
    }

    @Test
    void unknownOverpunchCharacterKeepsTheRawValue(@TempDir Path dir) throws Exception {
        // Replacing the text DC25E with DC25S turns the fee's last character into S. The edited
        // copy is written to a temporary directory, so the shared sample file stays unchanged.
        String b1 = Files.readString(Path.of("src/test/resources/ncpdp/b1.txt")).replace("DC25E", "DC25S");
        File file = Files.writeString(dir.resolve("b1.txt"), b1).toFile();

        JsonNode pricing = new NcpdpParser().parseAsJson(new FileInfo(file), -1).at("/transactions/0/pricing");

        assertEquals("25S", pricing.path("dispensing_fee_submitted").asText());
    }
}
