/*
 * Checks that both Lambda handlers, the direct conversion request and the S3 upload trigger, throw
 * a licence exception when no licence is available. Each handler is called with a null context.
 */
package hdi.aws;

import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;

import hdi.license.LicenseException;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * No licence exists, and the pom keeps EDI_CONVERT_LICENSE out of the tests' environment.
 */
class ConverterHandlersTest {

    @Test
    void requestHandlerRefusesWithoutLicence() {
        ConversionRequest request = new ConversionRequest("in", "claims/837p.edi", "out");
        assertThrows(LicenseException.class, () -> new ConverterEventHandler().handleRequest(request, null));
    }

    @Test
    void triggerHandlerRefusesWithoutLicence() {
        // The event names bucket in and key claims/837p.edi, the same object the direct request
        // targets, with the remaining notification fields left null.
        S3EventNotification.S3Entity s3 = new S3EventNotification.S3Entity("upload",
                new S3EventNotification.S3BucketEntity("in", null, "arn:aws:s3:::in"),
                new S3EventNotification.S3ObjectEntity("claims/837p.edi", 2459L, null, null, null), "1.0");
        S3Event event = new S3Event(List.of(new S3EventNotification.S3EventNotificationRecord(
                "us-east-1", "ObjectCreated:Put", "aws:s3", null, "2.1", null, null, s3, null)));
        // The licence exception must escape handleRequest rather than be caught inside it.
        assertThrows(LicenseException.class, () -> new ConverterTriggerEventHandler().handleRequest(event, null));
    }
}
