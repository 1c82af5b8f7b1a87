/*
 * Reads an NCPDP telco stream character by character, splits it at separator characters and drives
 * a parsing state that gathers fields into segments and segments into transactions. parseAll picks
 * the default transaction schema, opens the reader and runs the separator loop; each separator
 * decides what it closes and which handler reads the text after it. A handler that reads one
 * separator too far stores it in the state, and the next read returns it with empty text.
 * parseAsEdi turns the transactions into EDI segments and attaches code entities; parseAsJson
 * converts those segments to JSON.
 */
package hdi.ncpdp;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.openedi.OpenEdiNames;
import hdi.edi.openedi.OpenEdiSchemaHolder;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parserhelper.EdiSegJsonConverter;
import hdi.util.Loggers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor
@Accessors(fluent = true)
public class NcpdpParser implements Loggers, OpenEdiNames {
    
    /**
     * Transaction code whose schema is used when nothing else is named; a later detail header
     * carrying this code restores that schema.
     */
    public static final String DEFAULT_TRANSACTION_ID = "B1";
    /**
     * Two-character ID that marks a detail header record and names the fixed-width segment layout
     * used to parse it.
     */
    public static final String DETAIL_HEADER_ID = "G1";
    
    private final OpenEdiSchemaHolder openEdiSchemaHolder = new OpenEdiSchemaHolder();

    private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();
    
    @Setter
    // TODO: make it final 
    private CodeEntityResolver codeResolver;
    
    private final EdiSegJsonConverter jsonConverter = new EdiSegJsonConverter();

    public static final String NCPDP_SEPARATOR_MESSAGE = "Valid separators (hex): Segment: <1E>. Field: <1C>. Transaction or header: <02>";

    /**
     * Ten spaces put in front of the telco header text before it goes through the detail-header
     * fixed-width parse, which shifts that text ten characters to the right within the layout.
     */
    private static final String FAKE_TRAN_REF_NUM_FOR_HEADER = StringUtils.repeat(' ', 10);

    public static final String TRANSACTION_CODE_NAME = "transaction_code";
    
    private final FixedWidthParser fixedWidthParser = new FixedWidthParser();
    
    public NcpdpParser(CodeEntityResolver codeResolver) {
        this.codeResolver = codeResolver;
    }
    
    /**
     * A negative count parses every transaction. Each transaction becomes one EDI segment, and
     * code entities are resolved only when a resolver was set.
     */
    public EdiParsingResults parseAsEdi(FileInfo fileInfo, int numberOfTransactions) {
        EdiParsingResults ediResults = new EdiParsingResults(fileInfo);
        NcpdpParsingResults ncpdpResults = parseAll(fileInfo, numberOfTransactions);
        for (NcpdpTransaction tran: ncpdpResults.transactions()) {
            ediResults.segs().add(tran.toEdiSeg());
        }
        CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(ediResults.segs());
        if (codeResolver != null) {
            codeResolver.resolve(codeEntHolder);
        }
        ediResults.addCodeEntities(codeEntHolder.codes());
        return ediResults;
    }
    
    /**
     * Runs the same parse as parseAsEdi, then converts the resulting segments into a JSON tree.
     */
    public JsonNode parseAsJson(FileInfo fileInfo, int numberOfTransactions) {
        EdiParsingResults parsingResults = parseAsEdi(fileInfo, numberOfTransactions);
        return jsonConverter.convertNcpdpSegs(parsingResults.segs());
    }

    /**
     * If no schema exists for B1, the state keeps the empty TransactionSchema it was created with.
     * The reader is closed when parsing ends, even on an exception, and an IOException is rethrown
     * unchecked.
     */
    @SneakyThrows(IOException.class)
    public NcpdpParsingResults parseAll(FileInfo fileInfo, int numberOfTransToParse) {
        NcpdpParsingState state = new NcpdpParsingState();
        TransactionSchema transactionSchema = openEdiSchemaHolder.getSchema(DEFAULT_TRANSACTION_ID, null);
        if (transactionSchema == null) {
            log.warn("Did not find schema for NCPDP transaction {}", DEFAULT_TRANSACTION_ID);
        } else {
            // we do not modify the state of the transaction schema but we should work on a copy
            //  of it, at least here
            state.transactionSchema(transactionSchema);
        }
        
        try (BufferedReader reader = fileInfo.getContent()) {
            state.reader(reader);
            parseTrans(state, numberOfTransToParse);
        } 
        
        return state.results();
    }
    
    /**
     * Each pass reads up to the next separator, first closes what that separator ends, then checks
     * whether to stop, and only then dispatches to the handler for what the separator starts.
     */
    private void parseTrans(NcpdpParsingState state, int numberOfTransToParse) {
        while (true)  {
            ReadInfo readInfo = readUntilNextSeparator(state);
            NcpdpSeparator separator = readInfo.separator();
            if (state.isParsingStart()) {
                validateParsingStart(state, readInfo);
            }
            // Any separator except a field separator closes the open segment.
            if (separator != NcpdpSeparator.FIELD) {
                state.completeSeg();
            }
            // Group and segment separators keep the transaction open; a header, transaction or
            // end-of-file separator closes it, and closing it also closes its segment.
            if (separator != NcpdpSeparator.FIELD && 
                    separator != NcpdpSeparator.SEGMENT &&
                    separator != NcpdpSeparator.GROUP) {
                state.completeTran();
            }
            // The limit is checked after closing, so with a limit of 1 the loop stops on the
            // separator that closes the first transaction. A limit of 0 stops after the first
            // read, which has still been validated. END_OF_FILE stops only after the closing
            // steps, so the last transaction is kept.
            if ((state.results().transactions().size() >= numberOfTransToParse &&
                            numberOfTransToParse > -1 ) ||
                separator == NcpdpSeparator.END_OF_FILE) {
                break; // normal exit! 
            }
            if (separator == NcpdpSeparator.FIELD) {
                parseField(state);
            } else if (separator == NcpdpSeparator.SEGMENT) {
                parseSeg(state);
            } else if (separator == NcpdpSeparator.START_OF_FILE) {
                parseTelcoHeader(state, readInfo.str());
            } else if (separator == NcpdpSeparator.START_OF_HEADER_OR_TRAN) {
                parseHeaderOrTransaction(state);
            }
        }
    }

    /**
     * Runs only while nothing has been opened or collected, so the first separator must start a
     * segment, a header or transaction, or the telco header; reaching end of file first means the
     * input had no separators at all.
     */
    public void validateParsingStart(NcpdpParsingState state, ReadInfo readInfo) {
        NcpdpSeparator sep = readInfo.separator();
        validateThatWeFoundSeparators(sep);
        if (sep != NcpdpSeparator.SEGMENT &&
                sep != NcpdpSeparator.START_OF_HEADER_OR_TRAN &&
                sep != NcpdpSeparator.START_OF_FILE) {
            String msgFormat = "Expected a segment or a transaction separator. Found %s separator instead. " + NCPDP_SEPARATOR_MESSAGE;
            String msg = String.format(msgFormat, sep.desc());
            throw new EdiParserException(msg);
        }
    }

    private void validateThatWeFoundSeparators(NcpdpSeparator ncpdpSeparator) {
        if (ncpdpSeparator == NcpdpSeparator.END_OF_FILE) {
            String msg = "Did not find any separators. Is this a valid NCPDP telco file? " + NCPDP_SEPARATOR_MESSAGE;
            throw new EdiParserException(msg);
        }
    }
    
    private void parseSeg(NcpdpParsingState state) {
        NcpdpSegment seg = new NcpdpSegment(state.transactionSchema());
        state.curSeg(seg);
    }

    /**
     * Called after the first non-whitespace character of the file. The read that found that
     * character already consumed it, so it arrives as charsToPrepend, and the rest of the header
     * runs to the next separator.
     */
    private void parseTelcoHeader(NcpdpParsingState state, String charsToPrepend) {
        ReadInfo readInfo = readUntilNextSeparator(state);
        validateThatWeFoundSeparators(readInfo.separator());
        
        // the separator that ends the header is handled by the next read
        state.separatorToReparse(readInfo.separator()); 
        String headerStrToParse = readInfo.str();
        if (charsToPrepend != null) {
            headerStrToParse = charsToPrepend + headerStrToParse;
        }
        // The padding goes in front of the prepended characters, so a header " HDR" becomes ten
        // spaces followed by " HDR".
        headerStrToParse = FAKE_TRAN_REF_NUM_FOR_HEADER + headerStrToParse;
        // For now, will treat telco header as detail header
        parseDetailHeader(state, headerStrToParse);
    }
    
    /**
     * The first two characters choose the record: 00 is stored as the control header, 99 goes to
     * the trailer handler, and G1 is parsed as a detail header.
     */
    private void parseHeaderOrTransaction(NcpdpParsingState state) {
        ReadInfo readInfo = readUntilNextSeparator(state);
        String headerId = StringUtils.left(readInfo.str(), 2);
        if ("00".equals(headerId)) {
            parseControlHeader(state, readInfo.str());
        } else if ("99".equals(headerId)) {
            parseControlTrailer(state, readInfo.str());
        } else if (DETAIL_HEADER_ID.equals(headerId)) {
            // Only this branch keeps the ending separator for reparse, so the loop still acts on
            // it; in the other branches that separator is consumed here.
            state.separatorToReparse(readInfo.separator());
            parseDetailHeader(state, readInfo.str());
        } else {
            log.warn("Unknown header or trailer type:\n{}", readInfo.str());
        }
        
    }

    // TODO implement parsing starting from the beginning
    private void parseControlHeader(NcpdpParsingState state, String currentStrToParse) {
        NcpdpHeader header = new NcpdpHeader().str(currentStrToParse);
        state.setHeader(header);
    }

    private void parseControlTrailer(NcpdpParsingState state, String currentStrToParse) {
        // current dummy implementation
    }

    /**
     * The new transaction becomes the state's current one, and the header text is parsed with the
     * fixed-width G1 layout from the current schema.
     */
    private void parseDetailHeader(NcpdpParsingState state, String currentStrToParse) {
        NcpdpTransaction tran = new NcpdpTransaction();
        state.curTran(tran);
        NcpdpSegment seg = new NcpdpSegment(DETAIL_HEADER_ID, state.transactionSchema());
        // Everything up to and including the first G1 is dropped, so "xxG1ABC" is parsed as "ABC";
        // text with no G1 is parsed whole.
        if (StringUtils.contains(currentStrToParse, DETAIL_HEADER_ID)) {
            currentStrToParse = StringUtils.substringAfter(currentStrToParse, DETAIL_HEADER_ID);
        }
        // Without a G1 layout in the schema, the transaction gets no detail header and the schema
        // is not switched.
        if (seg.schema() != null) {
            List<NcpdpField> fields = fixedWidthParser.parseFixedWidthRecord(seg.schema(), currentStrToParse);
            seg.fields().addAll(fields);
            tran.detailHeader(seg);
            Object tranCode = seg.findFieldVal(TRANSACTION_CODE_NAME);
            // When the header names another transaction code, that schema replaces the current one for
            // all later segments in this parse. The default code restores the default schema.
            if (tranCode != null && !tranCode.equals(DEFAULT_TRANSACTION_ID)) { 
                // transaction schema for the found code is different from the default one. we assume that
                //  the default can be overriden
                TransactionSchema transactionSchema = openEdiSchemaHolder.getSchema(tranCode.toString(), null);
                // An unknown code leaves the current schema in place, which is the default one
                // only if no earlier header replaced it.
                if (transactionSchema == null) {
                    log.warn("Did not find schema for the NCPDP transaction code '{}', will use {}",
                            tranCode, DEFAULT_TRANSACTION_ID);
                } else {
                    log.info("Using OpenEDI transaction schema for the code {} found in the header", 
                            tranCode);
                    state.transactionSchema(transactionSchema);
                }
            } else if (DEFAULT_TRANSACTION_ID.equals(tranCode)) {
                TransactionSchema defaultSchema = openEdiSchemaHolder.getSchema(DEFAULT_TRANSACTION_ID, null);
                if (defaultSchema != null) {
                    state.transactionSchema(defaultSchema);
                }
            }
        }
    }
    
    /**
     * The field text runs to the next separator.
     */
    private void parseField(NcpdpParsingState state) {
        ReadInfo readInfo = readUntilNextSeparator(state);
        // Keeping the ending separator lets the loop close whatever segment or transaction it
        // ends.
        state.separatorToReparse(readInfo.separator());
        NcpdpSegment seg = state.curSeg();
        if (seg == null) {
            log.warn("Attempt to add field without an existing segment. Field;\n{}", readInfo.str());
            return;
        }
        NcpdpField field = NcpdpField.parse(seg.schema(), readInfo.str());
        seg.addField(field);
    }

    /**
     * Returns a stored reparse separator with empty text before touching the reader, so a
     * separator read ahead by a handler is seen exactly once.
     */
    @SneakyThrows
    private ReadInfo readUntilNextSeparator(NcpdpParsingState state) {
        NcpdpSeparator separatorToReparse = state.separatorToReparse();
        if (state.separatorToReparse() != null) {
            state.separatorToReparse(null);
            return new ReadInfo(separatorToReparse, "");
        }
        
        Reader reader = state.reader();
        StringBuilder buf = new StringBuilder();
        while (true) {
            int cInt = reader.read();
            // At end of input, any text gathered so far is returned together with END_OF_FILE.
            if (cInt < 0) {
                state.isEndOfFileReached(true);
                return new ReadInfo(NcpdpSeparator.END_OF_FILE, buf.toString());
            }
            char c = (char) cInt;
            // Both the control character and its printable form match. The separator itself is
            // never added to the returned text, and once any separator is seen, START_OF_FILE can
            // no longer be produced.
            NcpdpSeparator separator = matchesOneOfSeparators(c, NcpdpSeparator.realSeparators);
            if (separator != null) {
                state.isStartOfFile(false);
                return new ReadInfo(separator, buf.toString());
            } 
            // Whitespace before the first real character stays in the buffer, so "  A" is returned
            // whole as the START_OF_FILE text.
            buf.append(c);
            // the first non-whitespace character that is not a separator starts the telco header
            if (!Character.isWhitespace(c) && state.isStartOfFile()) {
                state.isStartOfFile(false);
                return new ReadInfo(NcpdpSeparator.START_OF_FILE, buf.toString());
            }
        }
    }

    /**
     * Returns the first separator, in collection order, whose control or printable character
     * equals c, or null when none does.
     */
    private NcpdpSeparator matchesOneOfSeparators(char c, Collection<NcpdpSeparator> separators) {
        for (NcpdpSeparator sep: separators) {
            if (c != sep.ch() &&
                    c != sep.printableCh()) {
                continue;
            }
            return sep;
        }
        return null;
    }

}
