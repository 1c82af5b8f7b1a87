/*
 * Converts a 277CA acknowledgment sample to JSON and checks the status objects at each level:
 * receiver, provider, then one object per claim. The converter is set up as the CLI sets it for
 * JSON output with parsing warnings, so any warning would add an object and break the exact type
 * list. Receiver and provider objects hold their data under batchStatus, while claim statuses hold
 * it at the top level; assertCodes checks one category and status code pair.
 */
package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Edi277CaConversionTest {

    @Test
    void convertsReceiverProviderAndClaimStatuses() throws Exception {
        // configured as CliMain configures it for JSON output with --out-parsing-warnings
        EdiFileConverter converter = new EdiFileConverter(OutputFormat.JSON)
                .isFormatJson(false)
                .isShowProgress(true)
                .isSerializeParsingIssues(true)
                .asSegments(false);
        // The same settings the shared converter factory applies, given here as separate calls.
        converter.isSplitMode(false);
        converter.csvConversionSchemaName("lines-with-header-repeat-first-row");

        // The path is relative to the working directory, not the classpath, so the test relies on
        // running from the folder holding src.
        String json = converter.convertFileToString(new File("src/test/resources/edi/277ca.edi"));
        JsonNode objs = new ObjectMapper().readTree(json);
        List<String> types = new ArrayList<>();
        objs.forEach(o -> types.add(o.path("objectType").asText()));
        // no WARNING or ERROR objects
        assertEquals(List.of("RECEIVER_STATUS", "PROVIDER_STATUS", "CLAIM_STATUS", "CLAIM_STATUS"), types);

        JsonNode receiver = objs.get(0).path("batchStatus");
        assertEquals("BATCH0042", receiver.path("traceIdentifier").asText());
        JsonNode receiverStc = receiver.path("statusInfos").get(0);
        assertEquals("2024-03-15", receiverStc.path("effectiveDate").asText());
        assertCodes(receiverStc.path("statusCodeInfos").get(0), "A1", "19");
        // Quantities and amounts are compared as numbers here, not as text.
        assertEquals(1, receiver.path("acceptedQuantity").intValue());
        assertEquals(125, receiver.path("rejectedAmount").intValue());
        // The transaction node sits beside batchStatus on the receiver object and gives the
        // receipt date.
        assertEquals("CLAIM_ACK", objs.get(0).path("transaction").path("transactionType").asText());
        assertEquals("2024-03-14", objs.get(0).path("transaction").path("receiptDate").asText());

        JsonNode provider = objs.get(1).path("batchStatus");
        assertEquals("0", provider.path("traceIdentifier").asText());
        assertCodes(provider.path("statusInfos").get(0).path("statusCodeInfos").get(0), "A1", "19");

        JsonNode accepted = objs.get(2);
        // At claim level the trace identifier holds the claim's patient control number, PCN1001.
        assertEquals("PCN1001", accepted.path("traceIdentifier").asText());
        assertEquals("ACCEPT", accepted.path("statusInfos").get(0).path("actionType").asText());
        assertCodes(accepted.path("statusInfos").get(0).path("statusCodeInfos").get(0), "A2", "20");
        assertEquals("PAYCLM0001", accepted.path("payerClaimControlNumber").asText());
        assertEquals("2024-03-01", accepted.path("serviceDateFrom").asText());
        assertEquals("DOE", accepted.path("patient").path("lastNameOrOrgName").asText());

        JsonNode rejected = objs.get(3);
        assertEquals("PCN1002", rejected.path("traceIdentifier").asText());
        // Both code pairs of the rejected claim sit in its first status info.
        JsonNode rejectedStc = rejected.path("statusInfos").get(0);
        assertEquals("REJECT", rejectedStc.path("actionType").asText());
        assertCodes(rejectedStc.path("statusCodeInfos").get(0), "A3", "21");
        assertCodes(rejectedStc.path("statusCodeInfos").get(1), "A3", "153"); // STC10
        assertEquals("2024-03-05", rejected.path("serviceDateFrom").asText());
        assertEquals("2024-03-06", rejected.path("serviceDateTo").asText());
        // Line statuses nest under the claim status with their own procedure, control number,
        // dates and status infos.
        JsonNode line = rejected.path("lineStatuses").get(0);
        assertEquals("99213", line.path("procedure").path("code").asText());
        assertEquals("LINE0001", line.path("controlNumber").asText());
        assertEquals("2024-03-05", line.path("serviceDateFrom").asText());
        assertCodes(line.path("statusInfos").get(0).path("statusCodeInfos").get(0), "A3", "454");
    }

    private static void assertCodes(JsonNode statusCodeInfo, String category, String status) {
        assertEquals(category, statusCodeInfo.path("categoryCode").asText());
        assertEquals(status, statusCodeInfo.path("statusCode").asText());
    }
}
