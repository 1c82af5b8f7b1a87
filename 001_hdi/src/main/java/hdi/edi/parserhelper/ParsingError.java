/*
 * Records one parsing problem with severity, message and offending text; the one-argument form
 * uses ERROR severity and no fragment, which JSON output then omits.
 */
package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.parser.ParsingIssueSeverity;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public record ParsingError(
        ParsingIssueSeverity severity,
        String error,
        String offendingFragment) {

    public ParsingError(String error) {
        this(ParsingIssueSeverity.ERROR, error, null);
    }
}
