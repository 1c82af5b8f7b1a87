/*
 * Supported output formats, each carrying its file extension and MIME content type through fluent
 * getters.
 */
package hdi.edi.converter;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.springframework.http.MediaType;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum OutputFormat {
	CSV("csv", "text/csv"),
	EXCEL("xlsx", "application/vnd.ms-excel"),
	JSON("json", MediaType.APPLICATION_JSON_VALUE),
	JSONL("jsonl", "application/x-ndjson"); //MIME type for newline-delimited JSON

	private final String extension;
	private final String contentType;

	public boolean isCsvOrExcel() {
		return this == CSV || this == EXCEL;
	}

	public boolean isJson() {
		return this == JSON || this == JSONL;
	}

	/**
	 * Null gives null; otherwise the upper-cased text must equal a constant name exactly, so
	 * "jsonl" gives JSONL while "xml" gives null.
	 */
	public static OutputFormat fromString( String format) {
		if (format == null) {
			return null;
		}
		return EnumUtils.getEnum(OutputFormat.class, format.toUpperCase());
	}

	/**
	 * The directory and the last extension are dropped, so "out/report.txt" with CSV becomes
	 * "report.csv".
	 */
	public String replaceFilenameExtension(String filename) {
		return FilenameUtils.getBaseName(filename) + "." + extension.toLowerCase(Locale.ROOT);
	}
}
