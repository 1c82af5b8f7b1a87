/*
 * Holds the four delimiters that split EDI text into elements, segments, components and
 * repetitions, plus a flag and message for failed ISA parsing. Two shared presets exist, and the
 * copy constructor yields an independent instance to alter.
 */
package hdi.edi.parser;

import hdi.ncpdp.NcpdpSeparator;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@RequiredArgsConstructor
@Accessors(fluent = true)
public class EdiSeparators {

    /**
     * Arguments follow field order, so '*' splits elements, '~' ends segments, ':' splits
     * components and '^' marks repetitions.
     */
    public static final EdiSeparators DEFAULT_EDI_SEPARATORS = new EdiSeparators("*", "~", ":", "^");
    /**
     * Only the element separator is set; the other three are empty strings.
     */
    public static final EdiSeparators NCPDP_SEPARATORS = new EdiSeparators(NcpdpSeparator.FIELD.printableStr(), "", "", "");

    /**
     * A null here or in the repetition separator makes the constructor and the setter throw.
     */
    @NonNull
    private String elementSeparator;
    private final String segmentTerminator;
    private final String componentElementSeparator;
    @NonNull
    private String repetitionSeparator;

    @ToString.Exclude
    private boolean isIsaNotFound;
    @ToString.Exclude
    private String isaParsingErrorMessage;

    public EdiSeparators(EdiSeparators ediSeparators) {
        this.elementSeparator = ediSeparators.elementSeparator;
        this.repetitionSeparator = ediSeparators.repetitionSeparator;
        this.componentElementSeparator = ediSeparators.componentElementSeparator;
        this.segmentTerminator = ediSeparators.segmentTerminator;
        this.isIsaNotFound = ediSeparators.isIsaNotFound;
        this.isaParsingErrorMessage = ediSeparators.isaParsingErrorMessage;
    }

    public String segmentTerminatorToRender() {
        return segmentTerminator;
    }

    /**
     * With the default preset this gives element separator:'*' segment terminator:'~' and so on,
     * and empty separators show as ''.
     */
    public String toSeparatorsString() {
        return "element separator:'" + elementSeparator +
            "' segment terminator:'" + segmentTerminator +
            "' component element separator:'" + componentElementSeparator +
            "' repetition separator:'" + repetitionSeparator + "'";
    }
}
