/*
 * Lambda entry point that passes a direct ConversionRequest to a shared AwsConverter and returns
 * its per-file statuses.
 */
package hdi.aws;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConverterEventHandler implements RequestHandler<ConversionRequest, List<ConvertedFileStatus>> {

    /**
     * Created once when the class loads and shared by every invocation in the same runtime.
     */
    private static final AwsConverter converter = new AwsConverter();

    @Override
    public List<ConvertedFileStatus> handleRequest(ConversionRequest request, Context context) {
        return converter.convertFiles(request);
    }

}
