/*
 * Exception for parsing failures that can carry a list of parsing issues and a list of invalid
 * input lines. Both lists start null and are created on first use, so their getters may return
 * null. The constructor that takes an issue uses its formatted text as the message and records it
 * as the first issue.
 */
package hdi.edi.parser;

import hdi.GeneralException;
import hdi.edi.parserhelper.ParsedLine;
import hdi.edi.parserhelper.ParsingError;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Accessors(fluent = true, chain = true)
public class EdiParserException extends GeneralException {

    @Setter @Getter
    private List<ParsedLine> invalidLines;

    @Setter @Getter
    private List<ParsingIssue> issues;

    public EdiParserException(String msg, Object... args) {
        super(msg, args);
    }

    public EdiParserException(final Throwable e) {
        super(e);
    }

    public EdiParserException(final String msg, final Throwable e, Object... args) {
        super(msg, e, args);
    }

    public EdiParserException(ParsingIssue issue) {
        super(issue.toFormattedString());
        if (this.issues == null) {
            this.issues = new ArrayList<>();
        }
        this.issues.add(issue);
    }

    /**
     * Returns the issue added most recently, or null when there are none.
     */
    public ParsingIssue getLastIssue() {
        if (issues != null && !issues.isEmpty()) {
            return issues.get(issues.size() - 1);
        }
        return null;
    }

    public boolean hasIssues() {
        return issues != null && !issues.isEmpty();
    }

    public void addInvalidLine(String line) {
      if (invalidLines == null) {
        invalidLines = new ArrayList<>();
      }
      // Keeps at most the first 1000 characters of the line, sets its line number to -1 and
      // attaches this exception's message as its error.
      var parsedLine =new ParsedLine(StringUtils.left(line, 1000), -1);
      parsedLine.addError(new ParsingError(getMessage()));
      invalidLines.add(parsedLine);
    }
}
