/*
 * Detects the separators of an EDI interchange from the fixed-width ISA header at the start of the
 * input. The reader must support mark and reset. Each attempt marks it, reads as many characters
 * as a sample header holds, derives the element, repetition, component and segment separators, and
 * then resets, so the caller re-reads from the header start. Problems are reported through an
 * error message or a not-found flag on the returned EdiSeparators, and only empty input throws.
 */
package hdi.edi.parser;

import hdi.util.Loggers;

import java.io.IOException;
import java.io.Reader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class IsaParser implements Loggers {

    
    /**
     * Only each sample's length is used, to set how many characters are read; the V4 sample is
     * longer because its date and time elements have more characters.
     */
    public static final String ISA_V5_SAMPLE = "ISA~00~          ~00~          ~ZZ~123456789      ~ZZ~RCV000001      ~201015~1418~^~00501~730382717~1~P~:|";
    private static final String ISA_V4_SAMPLE = "ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECVR1         *20230215*130043720*U*00401*000000044*0*P*>~";
    
    // has 16 elements
    public static final int ISA_NUMBER_OF_ELEMENTS = 16;

    /**
     * Token index after splitting on the element separator, where the segment name sits at index
     * 0.
     */
    public static final int REPETITION_SEPARATOR_POS = 11;

    public static EdiSeparators attemptToParseISA(Reader reader) throws IOException {
        skipWhiteSpace(reader);

        return parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
    }

    /**
     * A V5 result that carries an error message is retried with the longer V4 read. The V4 result
     * replaces it only if it has no error and found the header; otherwise the V5 result is
     * returned with its message.
     */
    public static EdiSeparators attemptToParseISAV5andV4(Reader reader) throws IOException {
        skipWhiteSpace(reader);

        EdiSeparators ediSeparators = null;
       
        // try to parse using the V5 string
        try {
            ediSeparators = parseIsaUsingSampleString(reader, ISA_V5_SAMPLE);
            if (ediSeparators.isaParsingErrorMessage() != null) {
                // probably V4, try it; keep the V5 result if V4 does not parse cleanly either
                ediParsingIssuesLogger.warn("Unable to parse ISA using V5 version, trying V4: {}", ediSeparators.isaParsingErrorMessage());
                EdiSeparators v4Separators = parseIsaUsingSampleString(reader, ISA_V4_SAMPLE);
                if (v4Separators.isaParsingErrorMessage() == null && !v4Separators.isIsaNotFound()) {
                    ediSeparators = v4Separators;
                }
            }
        } catch (InvalidEdiException ide) {
            // probably V4, try it 
            ediParsingIssuesLogger.warn("Unable to parse ISA using V5 version, trying V4: {}", ide.toString());
            // If V5 threw, the V4 result is used as is, even with an error message; if V4 also
            // throws, the V5 exception is rethrown.
            try {
                ediSeparators = parseIsaUsingSampleString(reader, ISA_V4_SAMPLE);
            } catch (InvalidEdiException ideV4) {
                // still exception? This is probably not real V4 or V5. Throw the original exception (V5)
                ediParsingIssuesLogger.warn("Unable to parse ISA using V4 version, throwing V5 exception {}", ideV4.toString());
                throw ide;
            }            
        }

        if (ediSeparators == null) {
            // we did not parse ISA for some reason, fall back to default values
            ediParsingIssuesLogger.info("Was not able to find or parse ISA segment, using default separators");
            ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
        }

        return ediSeparators;
    }

    private static EdiSeparators parseIsaUsingSampleString(Reader reader, String isaSampleString) throws IOException {
        // The read-ahead limit must exceed the sample length so that the reset below succeeds.
        reader.mark(3000);
        EdiSeparators ediSeparators = null;
        String errorMsg = null;

        String elementSep = null, repetitionSep = null;
        int isaLength = isaSampleString.length();
        char[] chars = new char[isaLength];
        int numberOfCharsRead = reader.read(chars, 0, isaLength);
        // End of stream throws EdiParserException; fewer characters than the sample holds leaves
        // the separators undetermined.
        if (numberOfCharsRead<=0) {
            throw new EdiParserException("Blank input string or empty file");
        }
        if (numberOfCharsRead >= isaLength) {
            String isaSegS = new String(chars);

            // parse elems
            int isaNameLength = SegmentType.ISA.name().length();
            if (StringUtils.startsWithIgnoreCase(isaSegS, SegmentType.ISA.name())) {
                // get elem sep
                elementSep = StringUtils.substring(isaSegS, isaNameLength, isaNameLength + 1);

                //now split
                String[] elems = StringUtils.splitPreserveAllTokens(isaSegS, elementSep);

                if (elems.length > REPETITION_SEPARATOR_POS) {
                    repetitionSep = elems[REPETITION_SEPARATOR_POS]; //split by element separator
                } else {
                    log.warn("Less than {} elements, cannot deduce the repetition separator", REPETITION_SEPARATOR_POS);
                    repetitionSep = "^"; //default for repetition sep
                }

                if (elems.length >= ISA_NUMBER_OF_ELEMENTS + 1) {
                    String lastElem = elems[ISA_NUMBER_OF_ELEMENTS];

                    if (StringUtils.length(lastElem)>=2) {
                        String componentElementSep = StringUtils.left(lastElem, 1);
                        String segTerminator = StringUtils.substring(lastElem, 1, 2);

                        // get the separators
                        ediSeparators = new EdiSeparators(elementSep, segTerminator, componentElementSep, repetitionSep);
                        ediParsingIssuesLogger.debug("Parsed ISA segment, using following separators: {}", ediSeparators);
                    } else {
                        errorMsg = String.format("Expected the last ISA element to consist of two characters, found '%s'", lastElem);
                    }
                    
                    if (elems.length > ISA_NUMBER_OF_ELEMENTS+1) {
                        errorMsg = "ISA segment is shorter than expected. Fixed length elements are probably shorter than needed. Parsed string: "
                                + isaSegS;
                    }
                } else {
                    // The reported count excludes the segment name token.
                    errorMsg = String.format(
                            "Unable to parse 'ISA' segment, expected %d elements, but found %d. The ISA segment must have a fixed length of %d bytes and it must consist of %d elements. All elements are required.",
                            ISA_NUMBER_OF_ELEMENTS, elems.length - 1, isaSampleString.length(),
                            ISA_NUMBER_OF_ELEMENTS);
                }
            }
        }
        reader.reset();

        // Defaults are flagged as not found but keep any element and repetition separators already
        // read; input not starting with ISA keeps pure defaults.
        if (ediSeparators == null) {
            ediSeparators = new EdiSeparators(EdiSeparators.DEFAULT_EDI_SEPARATORS);
            ediSeparators.isIsaNotFound(true);

            // set what we have.
            if (StringUtils.isNotBlank(elementSep)) {
                ediSeparators.elementSeparator( elementSep);
            }
            if (StringUtils.isNotBlank(repetitionSep)) {
                ediSeparators.repetitionSeparator(repetitionSep);
            }            
        }

        if (errorMsg != null) {
            ediSeparators.isaParsingErrorMessage(errorMsg);
        }

        return ediSeparators;
    }    

    /**
     * Marks before every read so that reset returns to the first letter or digit, leaving it
     * unread; at end of input it returns without resetting.
     */
    private static void skipWhiteSpace( Reader reader ) throws IOException{
        int c;
        while(true) {
            reader.mark(10);
            if ((c=reader.read())<0) {
                return;
            }
            // a character so stop. This can be EDI segment name
            if(Character.isLetterOrDigit(c)) {
                break;
            } 
        }
        // we read too far reset backwards
        reader.reset();
    }

    
    /**
     * Looks through at most nChars characters for the first character of both the element
     * separator and the segment terminator, in either order, then resets; returns true only if
     * both appear.
     */
    public static boolean probeForEdiDelimiter(Reader reader, int nChars, EdiSeparators ediSeparators) throws IOException {
        reader.mark(nChars);
        boolean isFound = false;
        boolean isElementSeparatorFound = false, isSegmentTerminatorFound = false;
        for(int i=0;i<nChars;i++){
            int ch=reader.read(); 
            if (ch<0){break;}//if EOF come out

            if (ch==ediSeparators.elementSeparator().charAt(0)) {
                isElementSeparatorFound = true;
            }
            if (ch == ediSeparators.segmentTerminator().charAt(0)) {
                isSegmentTerminatorFound = true;
            }
            if (isElementSeparatorFound && isSegmentTerminatorFound) {
                isFound = true;
                break;
            }
        }
    
        reader.reset();
        return isFound;
    }

}
