/*
 * Holds two shared Jackson mappers that read and write fields directly whatever their visibility,
 * one with snake_case property names, plus two pretty-printing helpers. prettyPrintFormatJsonStr
 * parses text into plain maps and lists and passes the result to serializePrettyPrint; parse and
 * write failures are rethrown wrapped in GeneralException.
 */
package hdi.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;

import hdi.GeneralException;

import java.io.IOException;

public class JacksonUtils {
	
	public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	public static final ObjectMapper DEFAULT_MAPPER_SNAKE = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.INDENT_OUTPUT, true);
	
	/**
	 * Same settings as the snake_case mapper but keeps the Java field names as JSON property
	 * names.
	 */
	public static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.INDENT_OUTPUT, true);
	
	public static String serializePrettyPrint(Object obj) {
		// A fresh default mapper on each call, so unlike the shared mappers it finds properties
		// through public getters and public fields only.
		var mapper = new ObjectMapper();
		
		// With this off, an object that exposes no properties is written as {} instead of failing.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
		
		String jsonAsStr;
		try {
			jsonAsStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
		} 
		catch (JsonProcessingException e) {
			throw new GeneralException(e);
		}
		return jsonAsStr;
	}
	
	/**
	 * Convert a JSON string to pretty format of JSON
	 *
	 * @param jsonString
	 * @return Pretty print JSON string
	 */
	public static String prettyPrintFormatJsonStr(String jsonString)  {
	    var mapper = new ObjectMapper();
	    Object object;
	    try {
	    	// Reading into Object gives maps, lists, strings, numbers and booleans, which keeps
	    	// the key order when written back.
	    	object = mapper.readValue(jsonString, Object.class);
	    } catch (IOException e) {
			throw new GeneralException(e);
		}
		return serializePrettyPrint(object);
	}
	
}
