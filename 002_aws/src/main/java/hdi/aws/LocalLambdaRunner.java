package hdi.aws;

import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.serialization.PojoSerializer;
import com.amazonaws.services.lambda.runtime.serialization.events.LambdaEventSerializers;
import com.amazonaws.services.lambda.runtime.serialization.factories.JacksonFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A local stand-in for the AWS Lambda host, not part of the function: reads an event or request
 * JSON file, deserializes it with the Lambda Java runtime's serializers, calls the handler with no
 * context and prints the result as JSON, or the error.
 * Usage: LocalLambdaRunner HANDLER_CLASS JSON_FILE
 */
public class LocalLambdaRunner {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Class<?> handlerClass = Class.forName(args[0]);
        // Bridge methods are skipped. A handler implementing the generic RequestHandler also has a
        // synthetic handleRequest(Object, Context), which would make the input deserialize as a
        // plain Object.
        Method handleRequest = Arrays.stream(handlerClass.getMethods())
                .filter(m -> m.getName().equals("handleRequest") && !m.isBridge())
                .findFirst().orElseThrow();
        Class<Object> inputType = (Class<Object>) handleRequest.getParameterTypes()[0];
        // Lambda event classes such as S3Event need the runtime's event serializers, which map
        // AWS's JSON field names. Other request types go through plain Jackson.
        PojoSerializer<Object> serializer = LambdaEventSerializers.isLambdaSupportedEvent(inputType.getName())
                ? LambdaEventSerializers.serializerFor(inputType, LocalLambdaRunner.class.getClassLoader())
                : JacksonFactory.getInstance().getSerializer(inputType);
        Object input;
        try (InputStream in = new FileInputStream(args[1])) {
            input = serializer.fromJson(in);
        }
        RequestHandler<Object, Object> handler = (RequestHandler<Object, Object>) handlerClass.getDeclaredConstructor().newInstance();
        try {
            // The context is null, so a handler that uses it fails with a NullPointerException,
            // which is reported below.
            Object result = handler.handleRequest(input, null);
            System.out.println(JacksonFactory.getInstance().getMapper().writeValueAsString(result));
        } catch (RuntimeException e) {
            System.err.println("Error: " + e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
