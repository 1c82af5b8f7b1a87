/*
 * Holds one error or warning raised while parsing, with its segment position, message and optional
 * line, loop, file name and raw EDI text, and renders it in several ways. toFormattedStringNoFile
 * builds the core text. toFormattedString adds the file name in front of it, and
 * toFormattedStringForCsv adds the severity in front of that. toErrorInfo passes the file name
 * separately. Only segmentNumber and message are set by the constructor; the other fields are set
 * through fluent setters.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.model.ErrorInfo;
import hdi.model.ObjectType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/** An error or warning that occurs while parsing EDI. */
@Getter
@Setter
@ToString
@Accessors(fluent = true)
@RequiredArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ParsingIssue {
  /**
   * -1 means no line is known. Only values above zero are printed, and they are shown one-based: 4
   * prints as "Line:5".
   */
  private int lineNumber = -1;
  private final int segmentNumber;

  /**
   * Left out of JSON output, and WARNING until a caller sets it.
   */
  @JsonIgnore
  private ParsingIssueSeverity severity = ParsingIssueSeverity.WARNING;

  private final String message;
  private String ediString;
  private String loop;
  private String fileName;

  public String toFormattedStringForCsv() {
    return this.severity.name() + ": " + toFormattedString();
  }

  public String toFormattedString() {
    StringBuilder buf = new StringBuilder();
    if (StringUtils.isNotBlank(fileName)) buf.append(fileName).append(" ");
    buf.append(toFormattedStringNoFile());
    return buf.toString();
  }

  public String toFormattedStringNoFile() {
    StringBuilder buf = new StringBuilder();
    buf.append("Seg. number:").append(this.segmentNumber);
    if (lineNumber > 0) {
      buf.append(" Line:").append(this.lineNumber + 1);
    }
    if (StringUtils.isNotBlank(loop)) buf.append(" Loop:").append(loop);
    buf.append(": ").append(message);
    if (StringUtils.isNotBlank(this.ediString)) {
      // Long raw segments are cut to at most 100 characters, ending in "...".
      buf.append(". EDI string: ").append(StringUtils.abbreviate(ediString, 100));
    }
    return buf.toString();
  }

  public ErrorInfo toErrorInfo() {
    // Any severity other than WARNING is reported as ERROR.
    ObjectType objType = severity == ParsingIssueSeverity.WARNING ? ObjectType.WARNING : ObjectType.ERROR;
    return new ErrorInfo(objType, toFormattedStringNoFile()).fileName(fileName);
  }
}
