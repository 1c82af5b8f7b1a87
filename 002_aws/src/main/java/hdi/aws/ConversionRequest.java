/*
 * Request payload naming the input and output S3 locations and the conversion options.
 * AwsConverter reads the public fields directly and replaces null ones with environment variables
 * or defaults.
 */
package hdi.aws;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class ConversionRequest {
    /**
     * Pairs an input key with an optional output key; record equality over both fields is what
     * removes duplicate pairs.
     */
    public record InOutKey(String inKey, String outKey) {
    }

    public String inBucket;

    public String inKey;

    public String outKey;

    public List<InOutKey> inOutKeys = new ArrayList<>();

    public String outBucket;

    public String outFormat;

    public String csvSchemaName;

    public Boolean isSplitMode;
    public Boolean warningsInOutput;
    public Integer maxWarnings;

    /**
     * Leaves inKey unset, so keys must be added through addInOutKey or addInKeys.
     */
    public ConversionRequest(String inBucket, String outBucket) {
        this.inBucket = inBucket;
        this.outBucket = outBucket;
    }

    public ConversionRequest(String inBucket, String inKey, String outBucket) {
        this(inBucket, outBucket);
        this.inKey = inKey;
    }

    public void addInOutKey(String inKey, String outKey) {
        inOutKeys.add(new InOutKey(inKey, outKey));
    }

    /**
     * Each key gets a null outKey, so its output key is derived from the input path.
     */
    public void addInKeys(String... inKeys) {
        for (String inKey : inKeys) {
            inOutKeys.add(new InOutKey(inKey, null));
        }
    }
}
