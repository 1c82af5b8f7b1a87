/*
 * Converts claims, payments and member coverages into CSV rows for one schema. Each entity is
 * wrapped or prepared and given a fresh ObjectId hex id unless suppressed. It is then serialized
 * to a Jackson tree and flattened by JsonToCsvConverter, and the rows of lists present in
 * schema.headers go to the OutputMgr. Header rows are written in the constructor, so the schema's
 * headers must be filled before construction.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.model.claim.Claim;
import hdi.model.coverage.MemberCoverage;
import hdi.model.payment.Payment;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bson.types.ObjectId;

@Accessors(fluent = true)
public class CsvConverter {

    //Serializes the entities to JSON trees which are then flattened to CSV rows
    public static final ObjectMapper JSON_SERIALIZER_FOR_CSV = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.INDENT_OUTPUT,false)
            .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
            .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .registerModule(new JavaTimeModule());
    @Getter private final OutputMgr outputMgr;
    private final JsonToCsvConverter converter; //setup for a single schema
    @Getter private final ConversionSchema schema;

    /**
     * When true, no new id is assigned, so output no longer varies with a generated ObjectId.
     */
    @Setter private boolean isSuppressIdGeneration = false;

    public CsvConverter(ConversionSchema schema, OutputMgr outputMgr) {
        this.schema = schema;
        this.outputMgr = outputMgr;
        this.converter = new JsonToCsvConverter(schema);
        // Headers are written before any data, and only once per converter instance.
        if (schema.isOutputHeaders()) {
            writeHeaders();
        }
    }

    /**
     * The main entry point to the CSV converter
     * @param objsToConvert the claims, payments or member coverages to convert
     */
    public void convert(List<?> objsToConvert) {
        performConversion(objsToConvert);
    }

    private void performConversion(List<?> objsToConvert) {
        // Each entity is converted and written on its own, so one entity's "Main" row and "Lines"
        // rows reach the output before the next entity starts.
        for (Object obj : objsToConvert) {
            writeRows(convertClaimOrPayment(converter, obj));
        }
    }

    private void writeHeaders() {
        for (var headersAndName : schema.headers().entrySet()) {
            outputMgr.writeRow(headersAndName.getKey(), headersAndName.getValue());
        }
    }

    private void writeRows(CsvConversionResults csvConversionResults) {
        Map<String, List<List<Object>>> lists = csvConversionResults.getLists();
        for (var listAndName : lists.entrySet()) {
            var name = listAndName.getKey();
            // Lists missing from the schema's headers are dropped, and the name check ignores
            // case.
            if (schema.isValidListName(name)) { //only if required by this schema
                var listValues = listAndName.getValue();
                outputMgr.writeRows(name, listValues);
            }
        }
    }

    private CsvConversionResults convertClaimOrPayment(JsonToCsvConverter converter, Object rootEntity) {
        Object objForJson;
        if (rootEntity instanceof Claim claim) {
            var claimCsv = new ClaimCsv(claim, claim.transactionType());
            if (!isSuppressIdGeneration) {
                // ObjectId.get() produces a new unique id for every entity, written as 24 hex
                // characters.
                claimCsv.id(ObjectId.get().toHexString());
            }
            objForJson = claimCsv;
        } else if (rootEntity instanceof Payment payment) {
            var paymentCsv = new PaymentCsv(payment);
            if (!isSuppressIdGeneration) {
                paymentCsv.id(ObjectId.get().toHexString());
            }
            objForJson = paymentCsv;
        } else if (rootEntity instanceof MemberCoverage memberCoverage) {
            if (!isSuppressIdGeneration) {
                // Unlike claims and payments, a coverage is not wrapped, so its id is set and
                // prepForCsv runs on the caller's own object.
                memberCoverage.id(ObjectId.get().toHexString());
            }
            memberCoverage.prepForCsv();
            objForJson = memberCoverage;
        } else {
            throw new IllegalArgumentException("Only claims or payments please");
        }

        // The cast assumes the wrapper serializes to a JSON object, which
        // JsonToCsvConverter.convertJson requires.
        JsonNode rootNode = JSON_SERIALIZER_FOR_CSV.valueToTree(objForJson);
        return converter.convertJson((ObjectNode)rootNode);
    }
}
