/*
 * Streams objects to a Writer either as one JSON array or as JSON Lines, one object per line.
 * Callers use writeStart, then serialize for each object, then writeEnd and close. Nulls are left
 * out, java.time values are written as text rather than timestamps, and the generator neither
 * closes nor flushes the caller's writer.
 */
package hdi.edi.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import lombok.SneakyThrows;

class JsonObjectSerializer implements Closeable {
	private static final ObjectMapper JSON_SERIALIZER = new ObjectMapper()
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.configure(SerializationFeature.INDENT_OUTPUT, false)
			.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
			.configure(SerializationFeature.CLOSE_CLOSEABLE, false)
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.registerModule(new JavaTimeModule());

	private final JsonGenerator jsonGenerator;
	private final boolean isJsonLines;
	private final boolean isFormatJson;

	private int objCount = 0;
	private boolean isArrayOpened = false;

	@SneakyThrows(IOException.class)
	public JsonObjectSerializer(Writer writer, boolean isJsonLines, boolean isFormatJson) {
		this.isJsonLines = isJsonLines;
		this.isFormatJson = isFormatJson;

		JsonFactory jsonFactory = new JsonFactory();
		jsonFactory.setCodec(JSON_SERIALIZER);
		jsonFactory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
		jsonFactory.disable(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM);

		this.jsonGenerator = jsonFactory.createGenerator(writer);
		// The default root separator is a space; emptying it makes the newline written in
		// serialize the only gap between JSON Lines records.
		this.jsonGenerator.setRootValueSeparator(new SerializedString(""));

		// Pretty printing is kept to array mode because a JSON Lines record must stay on a single
		// line.
		if (isFormatJson && !isJsonLines) {
			jsonGenerator.useDefaultPrettyPrinter();
		}
	}

	public void writeStart() throws IOException {
		if (!isJsonLines) {
			jsonGenerator.writeStartArray();
			if (isFormatJson) {
				writeNewLine();
			}
			isArrayOpened = true;
		}
	}

	public void writeEnd() throws IOException {
		// Ends the array only if writeStart opened one; in JSON Lines mode nothing is written.
		if (!isJsonLines && isArrayOpened) {
			jsonGenerator.writeEndArray();
		}
	}

	private void writeNewLine() throws IOException {
		jsonGenerator.writeRaw("\n");
	}

	public void serialize(Object object) throws IOException {
		// The newline goes before every record but the first, so three objects give "a\nb\nc" with
		// no trailing newline.
		if (objCount > 0 && isJsonLines) {
			writeNewLine();
		}

		if (object instanceof JsonNode jsonNode) {
			jsonGenerator.writeTree(jsonNode);
		} else {
			jsonGenerator.writeObject(object);
		}

		if (isFormatJson && !isJsonLines) {
			writeNewLine();
		}

		objCount++;
	}

	/**
	 * Because FLUSH_PASSED_TO_STREAM is off, this pushes the generator's buffer into the writer
	 * but does not flush the writer itself.
	 */
	public void flush() throws IOException {
		jsonGenerator.flush();
	}

	@Override
	public void close() throws IOException {
		if (jsonGenerator != null) {
			jsonGenerator.close();
		}
	}
}
