/*
 * Carries an error or warning for reporting, built either from an exception or from a type and a
 * message. Building from an exception copies its message and simple class name and, for parser
 * exceptions, the invalid lines.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.edi.dict.annotations.Prop;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parserhelper.ParsedLine;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@FieldDefaults(level=AccessLevel.PRIVATE)
@ToString
public @Accessors(fluent=true) @Data class ErrorInfo {

	@Prop(desc="Type of error, could be ERROR or WARNING")
	private ObjectType objectType = ObjectType.ERROR;

	@Prop(desc="Detailed error message")
	private String message;

	@Prop(desc="File name where the error or warning occurred")
	private String fileName;
	private String errorType;
	private String requestUrl;

	@Schema(description = "List of lines with errors")
	private List<ParsedLine> invalidLines;

	public ErrorInfo(Exception e) {
		this(e, null);
	}

	public ErrorInfo(ObjectType objectType, String message) {
		this.objectType = objectType;
		this.message = message;
	}

	/**
	 * invalidLines stays null unless e is an EdiParserException; message is null when the
	 * exception has none, and errorType is, for example, 'IllegalStateException'.
	 */
	public ErrorInfo(Exception e, String requestUrl) {
		this.requestUrl = requestUrl;
		this.message = e.getMessage();
		this.errorType = e.getClass().getSimpleName();
		if (e instanceof EdiParserException) {
			EdiParserException epe = (EdiParserException) e;
			this.invalidLines = epe.invalidLines();
		}
	}
}
