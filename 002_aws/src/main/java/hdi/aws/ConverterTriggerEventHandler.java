/*
 * Handles S3 event notifications by converting the object named in each record, one request per
 * record. Statuses are concatenated in record order.
 */
package hdi.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConverterTriggerEventHandler implements RequestHandler<S3Event, List<ConvertedFileStatus>> {

    private static final AwsConverter converter = new AwsConverter();

    @Override
    public List<ConvertedFileStatus> handleRequest(S3Event s3Event, Context context) {
        List<ConvertedFileStatus> convertedFileStatuses = new ArrayList<>();
        for (S3EventNotification.S3EventNotificationRecord record : s3Event.getRecords()) {
            // The output bucket is left null, so it must come from the OUT_BUCKET environment
            // variable; the URL-decoded key is needed because notification keys arrive encoded,
            // e.g. a space as "+".
            ConversionRequest request = new ConversionRequest(
                    record.getS3().getBucket().getName(),
                    record.getS3().getObject().getUrlDecodedKey(),
                    null);
            // An exception from any record propagates and discards the statuses gathered so far,
            // though those outputs were already uploaded.
            List<ConvertedFileStatus> statuses = converter.convertFiles(request);
            convertedFileStatuses.addAll(statuses);
        }
        return convertedFileStatuses;
    }
}
