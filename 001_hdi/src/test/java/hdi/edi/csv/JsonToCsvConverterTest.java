/*
 * Checks that JsonToCsvConverter flattens a nested claim object into named columns. The header
 * comes from an empty template object and the row from a filled claim, and both are read from the
 * "Main" table. Nested fields take their parent's name as a prefix and each array element gets a
 * numbered column; the expected header has three Diag columns though both objects have at most two
 * entries.
 */
package hdi.edi.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonToCsvConverterTest {

    @Test
    void flattensClaimToHeaderAndRow() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // the header comes from an empty template, as ConversionSchema.initMeta does with its header object
        ObjectNode template = (ObjectNode) mapper.readTree(
                "{\"patientControlNumber\":null,\"chargeAmount\":null,\"patient\":{\"lastName\":null},\"diags\":[{\"code\":null}]}");
        ObjectNode claim = (ObjectNode) mapper.readTree(
                "{\"patientControlNumber\":\"PCN1001\",\"chargeAmount\":250.5,\"patient\":{\"lastName\":\"DOE\"},\"diags\":[{\"code\":\"M5450\"},{\"code\":\"R519\"}]}");
        // Uses a ConversionSchema with its default settings.
        JsonToCsvConverter converter = new JsonToCsvConverter(new ConversionSchema());

        List<Object> header = converter.createHeaders(template).getTopRows().get("Main");
        List<Object> row = converter.convertJson(claim).getTopRows().get("Main");

        assertEquals(List.of("PatientControlNumber", "ChargeAmount", "PatientLastName", "Diag1Code", "Diag2Code", "Diag3Code"), header);
        // The third diagnosis column has no value in the claim and comes out as null; the number
        // stays a number.
        assertEquals(Arrays.asList("PCN1001", 250.5, "DOE", "M5450", "R519", null), row);
    }
}
