/*
 * Holds one input line, its line number and the parsing errors collected for it. The text can be
 * extended with appendToLine, while errors accumulate in a list that is never replaced. Jackson
 * reads the fields directly.
 */
package hdi.edi.parserhelper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Getter
@ToString
@Accessors(fluent = true)
@RequiredArgsConstructor
public class ParsedLine {

    /**
     * The generated constructor throws on a null line; the field is not final so appendToLine can
     * grow it.
     */
    @NonNull
    private String line;
    private final int lineNumber;
    private final List<ParsingError> parsingErrors = new ArrayList<>();

    public void addError(ParsingError parsingError) {
        parsingErrors.add(parsingError);
    }

    /**
     * Formats only when parameters are given, so a message like "100% done" passed alone is stored
     * unchanged.
     */
    public void addError(String errorMsg , Object... msgParams) {
        if (msgParams.length > 0) {
            errorMsg = String.format(errorMsg , msgParams);
        }

        parsingErrors.add(new ParsingError(errorMsg));
    }

    public void appendToLine(String strToAppend) {
        line += strToAppend;
    }

}
