package hdi.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.GeneralException;

import lombok.SneakyThrows;

public class JsonUtils {

	/**
	 * Shared object mapper for serialization: indented output, null values skipped,
	 * java.time values written as text rather than timestamps.
	 */
	public static ObjectMapper SERIALIZATION_OBJECT_MAPPER = new ObjectMapper();
	static {
		SERIALIZATION_OBJECT_MAPPER
		.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
		.configure(SerializationFeature.INDENT_OUTPUT, true)
		.setSerializationInclusion(JsonInclude.Include.NON_NULL)
		.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
		.registerModule(new JavaTimeModule());
	}
	
	/**
	 * Pretty-prints and returns string JSON representation of an object
	 * @param obj
	 * @return
	 */
	public static String serialize(Object obj) {
		String jsonAsStr;
		try {
			jsonAsStr = SERIALIZATION_OBJECT_MAPPER.writeValueAsString(obj);
		} 
		catch (JsonProcessingException e) {
			throw new GeneralException(e);
		}
		return jsonAsStr;
	}
	
	@SneakyThrows
	public static String formatJsonString(String jsonString) {
        // Create an instance of ObjectMapper
        ObjectMapper objectMapper = new ObjectMapper();

        // Parse JSON from the string
        Object jsonData = objectMapper.readValue(jsonString, Object.class);

        // Convert JSON data to pretty-printed format
        ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
        return writer.writeValueAsString(jsonData);
    }
}
