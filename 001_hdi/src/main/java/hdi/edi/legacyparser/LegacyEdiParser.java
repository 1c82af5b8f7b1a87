/*
 * Reads an X12 EDI stream segment by segment and builds a tree of EdiSegment objects that carry
 * typed element values. Construction reads separators from the ISA header and sets up a Scanner
 * split on the segment terminator. parseSegments then pulls raw segments; preParseSegment splits
 * each one and assigns a loop id, and parseSegment looks up segment metadata and places the
 * segment under a parent or among the returned roots. Transactions whose ST id starts with 837 or
 * 835 use the built-in dictionary and the hand-coded calculate*Loop rules, while other ids use an
 * OpenEDI transaction schema that tracks loop parents in loopParentSegments. Loop ids, last
 * segments and counters live in fields and carry across calls, so one instance must see the
 * segments in file order.
 */
package hdi.edi.legacyparser;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.openedi.LoopSchema;
import hdi.edi.openedi.LoopSegRef;
import hdi.edi.openedi.OpenEdiSchemaHolder;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.IsaParser;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.ParsingIssueSeverity;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.util.Loggers;
import hdi.util.NumbersUtils;
import hdi.util.WordStringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.MalformedInputException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * EDI parser of segments for health care EDI files. It relies on EDI meta data from dictionary.json.
 */
@Slf4j
@Accessors(fluent = true)
public class LegacyEdiParser implements AutoCloseable, Loggers {

  public static final String DICT_RESOURCE_PATH = "/dictionary.json";

  /**
   * Static, so every parser instance shares it; registerParsingIssue writes warnings and errors
   * here.
   */
  public static Logger parsingIssuesLogger = Loggers.ediParsingIssuesLogger;

  private FileInfo fileInfo;
  /**
   * Comes from the shared EdiMetaHolder. dict supplies the per-transaction-type segment maps that
   * findSegDict reads, and ediMeta also serves the lookup across all loops in findSegMeta.
   */
  private final EdiMeta ediMeta = EdiMetaHolder.getEdiMeta();
  private final EdiDictionary dict = ediMeta.ediDictionary();

  /**
   * Null until the first ST is seen or fragment mode assigns a default; set by initiateTran and
   * read by calculateLoop and findSegMeta.
   */
  private TransactionType currentTransactionType;
  /**
   * Non-null only while the current transaction's id does not start with 837 or 835 and an OpenEDI
   * schema was found for it; that switches both loop calculation and metadata lookup to the schema
   * path.
   */
  private @Getter TransactionSchema transactionSchema;
  private final OpenEdiSchemaHolder openEdiSchemaHolder = new OpenEdiSchemaHolder();

  /**
   * Created at the end of initParsing, after the ISA parsing has read from the same reader; each
   * next() yields one raw segment.
   */
  private Scanner scan;
  /**
   * Holds the raw text of the segment being handled and is cleared once that segment is done. When
   * parseSegments stops at a split segment it stays filled, so the next call handles that same
   * segment instead of reading a new one. createParsingIssue also copies it into every issue.
   */
  private String segmentLineBuffer = "";

  /**
   * The last segment read from the EDI fragment.
   */
  @Getter
  @Setter
  private EdiSegment lastSegment = null;

  /**
   * The last parent segment added to the parsed EDI fragment.
   */
  @Setter
  private EdiSegment lastParentSegment = null;
  /**
   * Used only until initParsing replaces it with the separator found by the ISA parser;
   * preParseSegment uses it to cut composite qualifiers.
   */
  private String componentElementSeparator = ":";

  /**
   * Map "Loop id" -> current parent of type EdiSegment, used with OpenEDI schemas.
   */
  @Getter
  private final Map<String, EdiSegment> loopParentSegments = new LinkedHashMap<>();
  /**
   * Loop id given to the current segment; the hand-coded rules leave it unchanged for segments
   * they don't recognise, so such segments take the loop of the segment before them.
   */
  protected String globLoopId = "";
  /**
   * Context for the hand-coded rules: set by segments that open a context (CLM, SBR, LX, some HL)
   * and read to decide where later NM1 and SBR segments belong.
   */
  protected String loopPrevId = "";
  private @Getter EdiSeparators ediSeparators;

  /**
   * A negative value disables the limit; with 5, the fifth counted issue makes
   * registerParsingIssue throw.
   */
  @Setter
  private int maxNumberOfIssues = -1;

  /**
   * Segment types at which parseSegments returns before handling the segment, leaving it buffered
   * for the next call.
   */
  @Setter
  private List<SegmentType> splitSegTypes = new ArrayList<>();

  /**
   * parseSegments returns right after a segment of one of these types; with the default, each call
   * ends at an SE.
   */
  @Setter
  private Collection<SegmentType> stopSegTypes = List.of(SegmentType.SE);
  /**
   * Counts raw tokens read from the scanner, blank ones included; issues and element holders
   * report it.
   */
  private int segNumber = 0;
  /**
   * Running count of the newlines seen in tokens read so far.
   */
  private int lineNumber = 0;
  /**
   * Counts every registered issue, including ones no longer stored past MAX_ISSUES, and is
   * compared with maxNumberOfIssues.
   */
  private int numberOfIssues = 0;
  @Getter
  private List<ParsingIssue> parsingIssues = new ArrayList<>();
  /**
   * Source of the EDI text; ISA parsing reads from it first, then the scanner wraps it.
   */
  private final Reader reader;

  /**
   * Whether segments without a transaction or outside of their expected loop are still accepted.<br>
   */
  private boolean isFragmentMode = false;

  /**
   * When true, any registered issue, warnings included, raises EdiParserException, except the
   * 'ISA' segment not found notice.
   */
  private boolean isStrictMode = false;

  /**
   * Suppresses only the logging of warnings; issues are still recorded, and errors are still
   * logged and thrown.
   */
  private boolean isSuppressIssueLogging = false;

  /**
   * It's used to propagate the last functional group's date and time to its inner transactions.
   */
  private LocalDateTime functionalGroupCreationGSDateAndTime;

  /**
   * GS06 of the last functional group, for the transactions inside it.
   */
  @Getter
  private String groupControlNumber;

  /**
   * registerParsingIssue stores an issue while the list size is at most this value, so the list
   * holds up to 2001 regular issues before later ones are only counted.
   */
  public static final int MAX_ISSUES = 2000;

  @SneakyThrows
  public LegacyEdiParser(File ediFile) {
    // FileReader decodes with the platform default charset; @SneakyThrows lets a
    // FileNotFoundException escape without a throws clause.
    this.reader = IOUtils.toBufferedReader(new FileReader(ediFile));
    initParsing();
  }

  @Override
  public void close() {
    // Closing the scanner also closes the reader it wraps; the quiet close that follows ignores
    // any IOException.
    scan.close();
    IOUtils.closeQuietly(reader);
  }

  /**
   * The flags are fixed for the life of the parser; initParsing runs right away, so problems with
   * the ISA header surface as an exception from the constructor.
   */
  public LegacyEdiParser(FileInfo fileInfo, boolean isStrictMode, boolean isFragmentMode,
      boolean isSuppressIssueLogging) {
    this.fileInfo = fileInfo;
    this.isStrictMode = isStrictMode;
    this.isFragmentMode = isFragmentMode;
    this.isSuppressIssueLogging = isSuppressIssueLogging;
    this.reader = IOUtils.toBufferedReader(fileInfo.getContent());
    initParsing();
  }

  /**
   * Resets counters and issues and reads separators from the ISA header. Only then is the scanner
   * created, because its delimiter needs the segment terminator. Any ERROR issue raised here
   * throws from registerParsingIssue, so construction fails instead of yielding a parser without
   * separators.
   */
  private void initParsing() {
    parsingIssues = new ArrayList<>();
    numberOfIssues = 0;
    segNumber = 0;
    lineNumber = 0;
    try {
      this.ediSeparators = IsaParser.attemptToParseISA(reader);
    }
    catch (IOException e) {
      // A MalformedInputException means the decoder met bytes that are invalid in the charset, so
      // the input is reported as probably binary.
      if (e instanceof MalformedInputException) {
        registerParsingIssue(ParsingIssueSeverity.ERROR,
            "Encountered binary input at the beginning of the file; is this a valid text/EDI file?");
      }
      else {
        log.error("Encountered exception while initiating file parsing", e);
        registerParsingIssue(ParsingIssueSeverity.ERROR, "Encountered exception while initiating parsing: %s",
            e.toString());
      }
    }
    catch (EdiParserException e) {
      registerParsingIssue(ParsingIssueSeverity.ERROR, e.getMessage());
    }

    // A message from the ISA parser while separators were still obtained is only a warning, and
    // parsing goes on with those separators.
    if (ediSeparators.isaParsingErrorMessage() != null) {
      registerParsingIssue(ParsingIssueSeverity.WARNING, ediSeparators.isaParsingErrorMessage());
    }
    // Without an ISA header the default separators stay in use; this notice is a warning that is
    // exempt from strict mode, so it never stops parsing by itself.
    if (ediSeparators.isIsaNotFound()) {
      registerParsingIssue("'ISA' segment not found, using default separators: %s",
          ediSeparators.toSeparatorsString());
      try {
        // Probes the start of the reader, with a limit of 500 passed to the prober; if no
        // separator is found, an ERROR ends construction with an exception.
        boolean isEdiSeparatorFound = IsaParser.probeForEdiDelimiter(reader, 500, ediSeparators);
        if (!isEdiSeparatorFound) {
          registerParsingIssue(ParsingIssueSeverity.ERROR,
              "Did not find X12 EDI separators at the beginning of the file, is this an EDI file?"
                  + " Expected separators: %s",
              ediSeparators.toSeparatorsString());
        }
      }
      catch (IOException e) {
        log.error("Encountered exception while initiating file parsing", e);
        registerParsingIssue(ParsingIssueSeverity.ERROR, "Encountered exception while initiating parsing: %s",
            e.toString());
      }

    }

    this.scan = new Scanner(reader);
    // \Q and \E quote the terminator, so characters such as ~ or | match literally instead of
    // acting as regex syntax.
    scan.useDelimiter("\\Q" + ediSeparators.segmentTerminator() + "\\E");
    this.componentElementSeparator = ediSeparators.componentElementSeparator();
  }

  /**
   * Outcome of converting one element: the source text after any strip or truncation, the typed
   * value, and a failure flag. The no-argument form, used for null input, has both values null and
   * no failure.
   */
  public record ValConversionResult(String sourceVal, Object val, boolean isFailure) {
    ValConversionResult() {
      this(null, null, false);
    }
  }

  /**
   * Parses up to the next stop segment and returns the first returned root of type ST, or null
   * when none of the roots is an ST.
   */
  EdiSegment parseTransaction() {
    List<EdiSegment> segs = parseSegments();
    for (var seg : segs) {
      if (seg.type() == SegmentType.ST) {
        return seg;
      }
    }
    return null;
  }

  /**
   * Parses segments until a stop segment type or a split segment type is reached.
   *
   * @return the parsed root segments
   */
  public List<EdiSegment> parseSegments() {
    // When the scanner has no tokens left, an empty list is returned and both last-segment fields
    // are reset.
    List<EdiSegment> segs = new ArrayList<>();
    if (!scan.hasNext()) {
      lastSegment = null;
      lastParentSegment = null;
      return segs;
    }
    // Each pass handles one segment: read or reuse the buffer, pre-parse, check for a split, check
    // for a transaction, attach it to the tree, capture GS data, then clear the buffer.
    while (scan.hasNext()) {
      boolean isReparsed = false;
      // An empty buffer means the previous segment is done, so a new token is read; a filled one
      // is the segment left over from a split break.
      if (this.segmentLineBuffer.isEmpty()) {
        this.segmentLineBuffer = scan.next();
        // Newlines are counted before the strip below removes them, which keeps lineNumber in step
        // with the file.
        int numberOfNewLines = WordStringUtils.countNumberOfCharInWhitespace(segmentLineBuffer, '\n');
        lineNumber += numberOfNewLines;
        this.segmentLineBuffer = StringUtils.strip(segmentLineBuffer);
        this.segNumber++;
      }
      else {
        isReparsed = true;
      }
      // Null comes back for blank tokens and for tokens failing the separator or tag-length
      // checks; such tokens are skipped after the buffer is cleared.
      EdiSegment seg = preParseSegment(segmentLineBuffer);
      if (seg == null) {
        segmentLineBuffer = "";
        continue;
      }
      // The isReparsed flag keeps the same split segment from breaking again on the next call,
      // which would otherwise return empty lists without ever moving on.
      if (!isReparsed && seg.type() != null && seg.type().isOneOf(splitSegTypes)) {
        // return a partial list of segments that would be completed in the future after re-parsing the same segment
        break;
      }
      // A data segment before any ST has no transaction type. Outside fragment mode this ERROR
      // throws; in fragment mode the professional type is assumed and the loop parents are reset.
      if (!seg.isControlSegment() && this.currentTransactionType == null) {
        ParsingIssueSeverity severity = ParsingIssueSeverity.ERROR;
        String message = "Did not find 'ST' segment to determine transaction type";
        if (isFragmentMode) {
          severity = ParsingIssueSeverity.WARNING;
          this.currentTransactionType = TransactionType.PROF;
          this.loopParentSegments.clear();
          message += ". Default to " + this.currentTransactionType.ediCode() + " schema";
        }
        registerParsingIssue(severity, message);
      }
      // Attaching comes before the GS and ST checks below because those read element values that
      // parseElements fills in.
      parseSegment(segs, seg);
      // GS element 6 is kept as the group control number for the transactions that follow.
      if (seg.type() == SegmentType.GS) groupControlNumber = seg.getRawElt(6);
      // Only applies when dictionary conversion produced a real LocalDate and LocalTime under the
      // names date and time; a GS whose date or time failed conversion leaves the earlier
      // timestamp in place.
      if (seg.type() == SegmentType.GS && seg.elements.containsKey("date")
          && seg.elements.get("date") instanceof LocalDate && seg.elements.containsKey("time") && seg.elements.get(
          "time") instanceof LocalTime) {
        functionalGroupCreationGSDateAndTime = LocalDateTime.of((LocalDate) seg.elements.get("date"),
            (LocalTime) seg.elements.get("time"));
      }
      // Each ST receives the timestamp of the latest GS that had both a valid date and time, or
      // null if there was none.
      if (seg.type() == SegmentType.ST) {
        seg.functionalGroupCreationGSDateAndTime(this.functionalGroupCreationGSDateAndTime);
      }
      // Cleared before the stop check so the next call reads a fresh token.
      segmentLineBuffer = "";
      // The stop segment itself is already in the returned tree when the loop ends.
      if (seg.type() != null && seg.type().isOneOf(stopSegTypes)) {
        break;
      }
    }
    return segs;
  }

  /**
   * Starts a new transaction at ST: it clears the loop parents, picks either the legacy type or an
   * OpenEDI schema, and makes the ST the last parent segment.
   */
  private void initiateTran(EdiSegment seg) {
    // let's clean here for Batch EDI case
    loopParentSegments.clear();
    // ST element 1 is the transaction id and element 3 the version used to choose the OpenEDI
    // schema.
    String tranId = seg.getRawElt(1);
    String messageVersion = seg.getRawElt(3);

    // Ids starting with 837 or 835 use the built-in dictionary and hand-coded loop rules; every
    // other id tries an OpenEDI schema and otherwise stays UNKNOWN.
    if (!StringUtils.startsWithAny(tranId, "837", "835")) {
      this.currentTransactionType = TransactionType.UNKNOWN;
      transactionSchema = openEdiSchemaHolder.getSchema(tranId, messageVersion);
      if (transactionSchema != null) {
        log.debug("Using OpenEDI schema for transaction {}", tranId);
      }
    }
    else {
      this.currentTransactionType = TransactionType.fromST(seg);
      transactionSchema = null;
    }
    // With id 123 and version V the message names '123*V', and with no version just '123'.
    // Fragment mode lowers this to a warning and falls back to the professional type.
    if (transactionSchema == null && this.currentTransactionType == TransactionType.UNKNOWN) {
      ParsingIssueSeverity severity = ParsingIssueSeverity.ERROR;
      String tranIdAndMessageVersion = tranId;
      if (messageVersion != null) {
        tranIdAndMessageVersion = tranIdAndMessageVersion + "*" + messageVersion;
      }
      String message = "Unknown X12 EDI transaction or version '%s'";
      if (isFragmentMode) {
        severity = ParsingIssueSeverity.WARNING;
        this.currentTransactionType = TransactionType.PROF;
        message += ". Default to " + this.currentTransactionType.ediCode() + " schema";
      }
      registerParsingIssue(severity, message, tranIdAndMessageVersion);
    }
    // On the legacy path, later segments with no better parent are placed under this ST.
    lastParentSegment = seg;
  }

  /**
   * The current parsed transaction type.
   */
  public TransactionType currentTransactionType() {
    return currentTransactionType;
  }

  /**
   * Follows parent links from the last parent segment up to a segment with no parent; returns null
   * before any parent is set.
   */
  public EdiSegment getCurrentRootParent() {
    var currentParent = lastParentSegment;
    if (currentParent == null) {
      return null;
    }
    while (currentParent.parent != null) {
      currentParent = currentParent.parent;
    }
    return currentParent;
  }

  /**
   * Finds out the metadata for {@code segmentString} and applies basic validation.
   *
   * @param segmentString EDI segment string
   * @return the {@link EdiSegment} object
   */
  private EdiSegment preParseSegment(String segmentString) {
    EdiSegment seg = new EdiSegment();
    if (StringUtils.isBlank(segmentString)) {
      return null;
    }

    // Empty tokens are kept so positions match element indices: "NM1*85**X" gives NM1, 85, an
    // empty string and X.
    String[] elements = StringUtils.splitPreserveAllTokens(segmentString, ediSeparators.elementSeparator());

    // A token without an element separator, such as a lone tag, is rejected; on the first segment
    // this is an ERROR that throws, because the input is probably not EDI.
    if (elements.length < 2) {
      ParsingIssueSeverity severity = ParsingIssueSeverity.WARNING;
      String msg = "Did not find element separator %s";
      if (segNumber == 1) {
        severity = ParsingIssueSeverity.ERROR;
        msg += ". Is this an EDI file?";
      }
      registerParsingIssue(severity, msg, ediSeparators.elementSeparator());
      return null;
    }
    String tag = elements[0];
    // Only text before the first newline counts as the tag.
    tag = StringUtils.strip(StringUtils.substringBefore(tag, "\n"));
    // Tags longer than three characters are rejected; the tag is shortened to 30 characters for
    // the message.
    if (StringUtils.length(tag) > 3) {
      tag = StringUtils.abbreviate(tag, 30);
      ParsingIssueSeverity severity = ParsingIssueSeverity.WARNING;
      String msg = "This is not a valid EDI tag, it's too long: %s";
      if (segNumber == 1) {
        severity = ParsingIssueSeverity.ERROR;
        msg += ". Is this an EDI file?";
      }
      registerParsingIssue(severity, msg, tag);
      return null;
    }
    seg.tag(tag);
    seg.rawElts(Arrays.asList(elements));

    // ST is handled here, before loop calculation, so the type and schema it selects govern the ST
    // itself and all that follows.
    if (seg.type() == SegmentType.ST) {
      initiateTran(seg);
    }

    // Hand-coded loops are computed only without an OpenEDI schema, since the schema path sets the
    // loop in findSegMetaUsingOpenEdi. A false result means a rule read past the element array,
    // and parsing stops.
    if (transactionSchema == null) {
      boolean loopCalculated = calculateLoop(seg, elements, currentTransactionType);
      if (!loopCalculated) {
        throw new EdiParserException("Loops could not be calculated, quitting.");
      }
    }

    // The upper-cased element 1 is the qualifier used in dictionary keys; with a colon separator,
    // "ab:cd" ends up as "AB".
    seg.qualifier(elements[1].toUpperCase());

    // change qualifier when it contains composite codes: PER*IC:INTERNET*86
    int iCodeColonPosition = seg.qualifier().indexOf(componentElementSeparator);
    if (iCodeColonPosition > -1) {
      seg.qualifier(seg.qualifier().substring(0, iCodeColonPosition));
    }
    // Stores the loop computed above; on the schema path this is still the previous loop until
    // findSegMetaUsingOpenEdi overwrites it.
    seg.loop(this.getGlobLoopId());
    return seg;
  }

  /**
   * Parses a segment ignoring validation. Tries to find the segment dictionary and all its
   * relationships to parent segments.
   * <p>
   * If parsing cannot be done, it will register an error. If this error cannot generate an
   * {@link EdiParserException}, then it might generate an incomplete parse tree.
   *
   * @param rootSegs root segments of the parse EDI transaction, where the newly parsed segment should be added in case
   *                 no parent segment is found
   * @param seg      segment to be parsed
   */
  private void parseSegment(List<EdiSegment> rootSegs, EdiSegment seg) {
    if (seg == null) {
      return;
    }
    SegmentDictionary segDict;
    // Control segments use the legacy dictionary even inside an OpenEDI transaction.
    if (this.transactionSchema == null || seg.isControlSegment()) {
      segDict = findSegMeta(seg);
    }
    else {
      segDict = findSegMetaUsingOpenEdi(seg);
    }

    boolean isSegmentValid = true;

    // Without metadata the segment is kept only in fragment mode, under the last parent; otherwise
    // it is dropped from the tree. The lookup has already registered the issue.
    if (segDict == null) {
      log.debug("Was not able to find segment metadata for this segment (loop {}): {}", getGlobLoopId(), seg);
      if (this.isFragmentMode) {
        addToLastParentSegment(seg);
      }
      else {
        isSegmentValid = false;
      }
    }
    else {
      seg.name(segDict.getJsonName());
      seg.description(segDict.getDescription());

      // Legacy linking: the dictionary names the parent by hash tag, and identifyParent searches
      // the recent segments for it.
      if (this.transactionSchema == null) {
        // when using OpenEDI schema, this step is done in findSegMetaUsingOpenEdi
        if (StringUtils.isNotBlank(segDict.getParent())) {
          EdiSegment parentSegment = identifyParent(segDict);
          if (parentSegment != null) {
            parentSegment.segments.add(seg);
            seg.parent = parentSegment;
            // The parent becomes the last parent and the new segment the last segment; the next
            // segment's parent search starts from these two.
            lastParentSegment = parentSegment;
            lastSegment = seg;
          }
          else {
            // With no matching parent, the segment is dropped outside fragment mode and placed
            // under the last parent in fragment mode; both cases register a warning naming the
            // expected and actual loops.
            if (!this.isFragmentMode) {
              isSegmentValid = false;
            }
            else {
              addToLastParentSegment(seg);
              lastSegment = seg;
            }
            String lastParentSegmentKey = "";
            if (this.lastParentSegment != null) {
              lastParentSegmentKey = this.lastParentSegment.hashTag();
            }
            registerParsingIssue("Unexpected segment '%s'. It should be part of loop %s but found in %s", //
                seg.tag(), segKeyToMessage(segDict.getParent()), segKeyToMessage(lastParentSegmentKey));
          }
        }
      }
      // Elements are parsed for every segment that has metadata, whether or not a parent was
      // found.
      parseElements(segDict, seg);
    }
    // Segments without a parent become roots, and segments marked invalid are dropped. In fragment
    // mode with no last parent, an unplaced segment also ends up here as a root.
    if (seg.parent == null && isSegmentValid) {
      rootSegs.add(seg);
    }
  }

  /**
   * Turns a dictionary key into readable text: "NM1__2010AA" becomes "NM1 2010AA" and
   * "NM1_85_2010AA" becomes "NM1 85 2010AA"; a blank key means the root loop.
   */
  private String segKeyToMessage(String segKey) {
    if (StringUtils.isBlank(segKey)) {
      return "root loop";
    }
    String segLoop = StringUtils.replace(segKey, "__", " ");
    segLoop = StringUtils.replace(segLoop, "_", " ");
    return segLoop;
  }

  /**
   * Does nothing while no parent exists yet, which leaves the segment parentless so that
   * parseSegment adds it as a root.
   */
  private void addToLastParentSegment(EdiSegment seg) {
    if (lastParentSegment != null) {
      lastParentSegment.segments.add(seg);
      seg.parent = lastParentSegment;
    }
  }

  /**
   * Tries the last parent, then the last segment, then the ancestors of the last parent, and
   * returns the first whose hash tag equals the dictionary's parent key. On the schema path it
   * returns null because linking happens in findSegMetaUsingOpenEdi.
   */
  private EdiSegment identifyParent(SegmentDictionary segDict) {
    if (StringUtils.isBlank(segDict.getParent())) {
      return null;
    }
    EdiSegment parent = null;
    if (this.transactionSchema == null) {
      if (lastParentSegment != null && lastParentSegment.hashTag().equals(segDict.getParent())) {
        parent = lastParentSegment;
      }
      else if (lastSegment != null && lastSegment.hashTag().equals(segDict.getParent())) {
        // because of some tricky transaction/segment structures
        parent = lastSegment;
      }
      else {
        parent = findParent(segDict.getParent(), this.lastParentSegment);
      }
    }
    return parent;
  }

  /**
   * Walks the dictionary's element list, not the raw elements, so raw positions without metadata
   * are ignored and missing or empty positions are skipped.
   */
  private void parseElements(SegmentDictionary segDict, EdiSegment seg) {
    String[] elements = seg.rawElts().toArray(new String[] {});
    // Holds the next suffix for each element name that repeats within this segment.
    Map<String, Integer> repeatingNames = new HashMap<>();
    for (ElementWithChildrenDictionary eltMeta : segDict.elements) {
      if (elements.length <= eltMeta.getIndex() || StringUtils.isEmpty(elements[eltMeta.getIndex()])) {
        continue;
      }
      String elValueString = elements[eltMeta.getIndex()];
      Object elValueObject;
      boolean isConversionFailure = false;
      String eltName = eltMeta.getJsonName();
      // Metadata without sub-elements means a simple value; otherwise the raw value is a composite
      // split on the component separator.
      if (eltMeta.getSubElements().isEmpty()) {
        // simple element
        if (seg.type() == SegmentType.ISA && eltMeta.ediDataType() == EdiDataType.DATE) {
          // keep only the last six characters of ISA dates
          elValueString = StringUtils.right(elValueString, 6);
        }
        // Repeating values are split on the repetition separator; StringUtils.split drops empty
        // parts, so "A^^B" with ^ gives A and B.
        if (eltMeta.isArray()) {
          elValueObject = convertArray(elValueString);
        }
        else {
          // On a failed conversion the raw string stays as the value and the holder below gets the
          // failure flag.
          ValConversionResult conversionResult = convertValueType(eltMeta, elValueString);
          elValueObject = conversionResult.val;
          isConversionFailure = conversionResult.isFailure;
        }
      }
      else {
        // composite (sub)elements
        String separator;
        separator = ediSeparators.componentElementSeparator();
        elValueString = StringUtils.trim(elValueString);
        // Empty components are kept so sub-element indices line up: "A::C" split on a colon gives
        // A, an empty string and C.
        String[] subElements = StringUtils.splitPreserveAllTokens(elValueString, separator);

        EdiElement element = new EdiElement();
        element.value = elValueString;
        for (ElementDictionary subeltMeta : eltMeta.getSubElements()) {
          // Stops at the first sub-element whose index lies beyond the components present.
          if (subeltMeta.getIndex() >= subElements.length) {
            break;
          }
          String subElValue = subElements[subeltMeta.getIndex()];
          ValConversionResult conversionResult = convertValueType(subeltMeta, subElValue);
          element.subElements.put(subeltMeta.getJsonName(), conversionResult.val);

          // Each component keeps its own holder with its conversion outcome, segment number and
          // line number; the holder for the whole composite is never flagged as failed.
          EltValHolder eltValHolder = new EltValHolder(subeltMeta, subElValue, conversionResult.val).segmentNumber(
              this.segNumber).lineNumber(this.lineNumber);
          eltValHolder.isFailedConversion(conversionResult.isFailure);
          element.getEltHolders().add(eltValHolder);
        }

        elValueObject = element;
      }
      // A repeated name gets a numeric suffix: the first stays "code", the second becomes "code_2"
      // and the third "code_3". The metadata's JSON name is also set to the suffixed name.
      if (seg.elements.containsKey(eltMeta.getJsonName())) {
        Integer repeatingEltInd = repeatingNames.getOrDefault(eltName, 2);
        repeatingNames.put(eltName, repeatingEltInd + 1);
        eltName = eltName + "_" + repeatingEltInd;
        eltMeta.jsonName(eltName);
      }
      seg.elements.put(eltName, elValueObject);
      // note that eltHolder's ElementDictionary (SimpleElementDictionary) will be shared across multiple segments
      EltValHolder eltValHolder = new EltValHolder(eltMeta, elValueString, elValueObject).isFailedConversion(
          isConversionFailure).segmentNumber(this.segNumber).lineNumber(this.lineNumber);
      // One holder per parsed element, in dictionary order, with raw text, converted value,
      // failure flag and position.
      seg.eltHolders().add(eltValHolder);
    }
  }

  /**
   * Walks up from {@code lastParent} to the first segment whose hash tag matches.
   *
   * @param qualifierAndParentLoop hash tag of the wanted parent segment
   */
  private EdiSegment findParent(String qualifierAndParentLoop, EdiSegment lastParent) {
    // Recursion ends at a match or at a segment with no parent; null means the key is not among
    // the ancestors.
    if (lastParent == null) {
      return null;
    }
    if (lastParent.hashTag().equals(qualifierAndParentLoop)) {
      return lastParent;
    }
    if (lastParent.parent == null) {
      return null;
    }
    return findParent(qualifierAndParentLoop, lastParent.parent);
  }

  private List<String> convertArray(String ediStr) {
    String separator;
    separator = ediSeparators.repetitionSeparator();
    String[] arr = StringUtils.split(ediStr, separator);
    return Arrays.asList(arr);
  }

  /**
   * Converts by the dictionary data type. Blank numeric, date or time text gives a null value
   * without failure, and absent or other types keep the raw string. A failed conversion registers
   * a warning, which throws in strict mode, and returns the raw text with the failure flag.
   */
  private ValConversionResult convertValueType(ElementDictionary eltMeta, String value) {
    if (value == null) {
      return new ValConversionResult();
    }
    EdiDataType dataType = eltMeta.ediDataType();
    int scale = eltMeta.getScale();
    String formatString = eltMeta.getFormat();

    Object objVal = value;
    boolean isFailure = false;
    if (dataType != null) {
      switch (dataType) {
        // Whitespace is stripped first, and the stripped text becomes the returned source value.
        case DECIMAL:
          value = StringUtils.strip(value);
          if (value.isBlank()) {
            return new ValConversionResult(value, null, false);
          }
          try {
            objVal = Double.parseDouble(value);
          }
          catch (NumberFormatException ex) {
            registerParsingIssue("Element: %s: Unable to convert string %s to decimal number. Error: %s",
                eltMeta.getDesignatorNameForLogging(), value, ex.getMessage());
            isFailure = true;
          }
          break;
        case NUMERIC:
          value = StringUtils.strip(value);
          if (value.isBlank()) {
            return new ValConversionResult(value, null, false);
          }

          // Without a positive scale the value must fit an int, so "12345678901" fails; with a
          // scale, NumbersUtils converts it according to that scale.
          if (scale <= 0) {
            try {
              objVal = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
              registerParsingIssue("Element: %s: Unable to convert string %s to integer number. Error: %s",
                  eltMeta.getDesignatorNameForLogging(), value, ex.getMessage());
              isFailure = true;
            }
          }
          else {
            try {
              objVal = NumbersUtils.convertToBigDecimalAccordingToScale(value, scale);
            }
            catch (NumberFormatException ex) {
              registerParsingIssue("Element: %s: Unable to convert string %s to numeric value with %s decimal points. Error: %s",
                      eltMeta.getDesignatorNameForLogging(), value, Integer.toString(scale), ex.getMessage());
              isFailure = true;
            }
          }
          break;
        case DATE:
          if (value.isBlank()) {
            return new ValConversionResult(value, null, false);
          }
          String dateFormat;
          // Without a format in the dictionary, an eight-digit year-month-day pattern is assumed.
          if (StringUtils.isBlank(formatString)) {
            dateFormat = "yyyyMMdd";
          }
          else {
            // Dictionary formats use X12 letters; mapping C and Y to y and D to d turns "CCYYMMDD"
            // into "yyyyMMdd" and "YYMMDD" into "yyMMdd".
            dateFormat = formatString.replace("C", "y").replace("Y", "y").replace("D", "d");
          }

          // A format such as "CCYYMMDD-CCYYMMDD" still yields a formatter here, but the dash check
          // below returns the text unconverted with a null value.
          DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);

          // formats containing dashes are not converted
          if (dateFormat.contains("-")) {
            return new ValConversionResult(value, null, false);
          }

          try {
            objVal = LocalDate.parse(value, formatter);
          }
          catch (DateTimeParseException dtex) {
            registerParsingIssue("Element: %s: Unable to convert string %s to date. Expected date format: %s",
                eltMeta.getDesignatorNameForLogging(), value, dateFormat);
            isFailure = true;
          }
          break;
        case TIME:
          if (value.isBlank()) {
            return new ValConversionResult(value, null, false);
          }

          String timeFormat;
          // The default time pattern has hours, minutes, seconds and two fraction digits.
          if (StringUtils.isBlank(formatString)) {
            timeFormat = "HHmmssSS";
          }
          else {
            // Only M is changed, because in time formats it stands for minutes: "HHMM" becomes
            // "HHmm".
            timeFormat = formatString.replace("M", "m");
          }
          // Value and pattern are cut to the same length: "123045" with "HHmm" is parsed as
          // "1230", and "1230" with the default pattern uses "HHmm".
          if (value.length() > timeFormat.length()) {
            value = StringUtils.left(value, timeFormat.length());
          }
          else if (value.length() < timeFormat.length()) {
            timeFormat = StringUtils.left(timeFormat, value.length());
          }
          DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormat);
          try {
            objVal = LocalTime.parse(value, timeFormatter);
          }
          catch (DateTimeParseException dtex) {
            registerParsingIssue("Element: %s: Unable to convert string %s to time. Expected time format: %s",
                eltMeta.getDesignatorNameForLogging(), value, timeFormat);
            isFailure = true;
          }
          break;
        default:
          break;
      }
    }
    return new ValConversionResult(value, objVal, isFailure);
  }

  public String getGlobLoopId() {
    return globLoopId;
  }

  public void setGlobLoopId(String globLoopId) {
    this.globLoopId = globLoopId;
  }

  public String getLoopPrevId() {
    return loopPrevId;
  }

  public void setLoopPrevId(String loopPrevId) {
    this.loopPrevId = loopPrevId;
  }

  /**
   * Calculates the legacy loop id of the segment from its tag and qualifiers, depending on the
   * transaction type. Control segments always belong to loop 0000.
   *
   * @param seg                 the segment
   * @param elements            raw elements of the segment
   * @param fileTransactionType transaction type of the file
   * @return false if the loop could not be calculated
   */
  public boolean calculateLoop(EdiSegment seg, String[] elements, TransactionType fileTransactionType) {
    // Segments that report themselves as control segments set both ids to the transaction-level
    // values before any type-specific rule runs.
    if (seg.isControlSegment()) {
      this.globLoopId = "0000";
      this.loopPrevId = "0";
      return true;
    }

    if (fileTransactionType == TransactionType.PROF) {
      return calculateProfessionalLoop(elements);
    }
    if (fileTransactionType == TransactionType.INST) {
      return calculateInstitutionalLoop(elements);
    }
    if (fileTransactionType == TransactionType.DENTAL) {
      return calculateDentalLoop(elements);
    }
    if (fileTransactionType == TransactionType.PAYMENT) {
      return calculatePaymentLoop(elements);
    }
    // A null, UNKNOWN or other type falls back to the professional rules.
    return calculateProfessionalLoop(elements);
  }

  /**
   * Professional rules run in two passes over the same array. The first chain picks this segment's
   * loop from its tag, its qualifier (element 3 for HL) and loopPrevId; an unmatched segment keeps
   * the current loop. The second chain updates loopPrevId for segments that open a context. Trace:
   * CLM gives 2300 with prev 2300, then NM1*82 gives 2310B; SBR gives 2320 with prev 2320, then
   * NM1*82 gives 2330D; LX gives 2400 with prev 2400, then NM1*82 gives 2420A.
   */
  public boolean calculateProfessionalLoop(String[] elements) {
    if (elements == null || elements.length < 1) {
      return false;
    }

    // Starting from the current loop means unmatched segments such as DTM or REF stay in the loop
    // of the segment before them.
    String loop = getGlobLoopId();
    try {
      // The first match wins: NM1*85 lands in 2010AA unless prev is 2320, in which case a later
      // rule places it in 2330G.
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        loop = "0000";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("41")) {
        loop = "1000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("40")) {
        loop = "1000B";
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
        // The length guard stops a short HL from reading element 3 past the array end.
        loop = "2000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
        loop = "2010AA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("87")) {
        loop = "2010AB";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PE")) {
        loop = "2010AC";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("22")) {
        loop = "2000B";
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
        // An SBR in the header context, where prev is "0", belongs to 2000B; after a CLM it falls
        // through to the 2320 rule below.
        loop = "2000B";
      }
      else if (elements[0].equals("PAT") && getLoopPrevId().equals("2000B")) {
        loop = "2000B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BB";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("23")) {
        loop = "2000C";
      }
      else if (elements[0].equals("PAT") && getLoopPrevId().equals("2000C")) {
        loop = "2000C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
        loop = "2010CA";
      }
      else if (elements[0].equals("CLM")) {
        loop = "2300";
      }
      else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId()
          .equals("2300")) {
        loop = "2310A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
        loop = "2310B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
        loop = "2310C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2300")) {
        loop = "2310D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PW") && getLoopPrevId().equals("2300")) {
        loop = "2310E";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("45") && getLoopPrevId().equals("2300")) {
        loop = "2310F";
      }
      else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
        loop = "2320";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
        loop = "2330A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
        loop = "2330B";
      }
      else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId()
          .equals("2320")) {
        loop = "2330C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
        loop = "2330D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2320")) {
        // 2330F und 2330E sind vertauscht
        loop = "2330F";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
        loop = "2330G";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
        // 2330F und 2330E sind vertauscht
        loop = "2330E";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2320")) {
        loop = "2330H";
      }
      else if (elements[0].equals("LX")) {
        loop = "2400";
      }
      else if (elements[0].equals("LIN") || elements[0].equals("CTP")) {
        loop = "2410";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
        loop = "2420A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("QB") && getLoopPrevId().equals("2400")) {
        loop = "2420B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2400")) {
        loop = "2420C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2400")) {
        loop = "2420D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DK") && getLoopPrevId().equals("2400")) {
        loop = "2420E";
      }
      else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId()
          .equals("2400")) {
        loop = "2420F";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PW") && getLoopPrevId().equals("2400")) {
        loop = "2420G";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("45") && getLoopPrevId().equals("2400")) {
        loop = "2420H";
      }
      else if (elements[0].equals("SVD")) {
        loop = "2430";
      }
      else if (elements[0].equals("FRM") || elements[0].equals("LQ")) {
        loop = "2440";
      }

      // Set the Loop if found in this segment or set the next segment for the next segment to decide in below routine.
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        setLoopPrevId("0"); // ISA, GS or BHT do not have a direct code in the current sgment to locate the loop so I set this loop than
      }
      else if (elements[0].equals("CLM")) {
        // CLM opens the claim context, so the NM1 rules tied to 2300 apply until an SBR or LX
        // changes it.
        setLoopPrevId("2300");
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
        // Only an SBR directly in claim context moves prev to 2320; another SBR while prev is
        // already 2320 leaves it there.
        setLoopPrevId("2320");
      }
      else if (elements[0].equals("LX")) {
        setLoopPrevId("2400");
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
        setLoopPrevId("2000B");
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
        setLoopPrevId("2000C");
      }

    }
    catch (ArrayIndexOutOfBoundsException ex) {
      // This arises when a segment holding only a tag reaches a rule that reads element 1, such as
      // any NM1 check; no loop id is changed then.
      log.error("Could not calculate loop, element index out of bound");
      return false;
    }
    // Committed only on success, so an exception leaves globLoopId at its old value.
    setGlobLoopId(loop);
    return true;
  }

  /**
   * Same two-pass scheme with institutional qualifiers; here PAT maps to 2000C whatever the
   * context. Trace: after CLM, NM1*71 gives 2310A; after SBR, NM1*71 gives 2330C.
   */
  public boolean calculateInstitutionalLoop(String[] elements) {
    if (elements == null || elements.length < 1) {
      return false;
    }
    String loop = getGlobLoopId();
    try {
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        loop = "0000";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("41")) {
        loop = "1000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("40")) {
        loop = "1000B";
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
        loop = "2000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
        loop = "2010AA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("87")) {
        loop = "2010AB";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PE")) {
        loop = "2010AC";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("22")) {
        loop = "2000B";
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
        loop = "2000B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BB";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("23")) {
        loop = "2000C";
      }
      else if (elements[0].equals("PAT")) {
        loop = "2000C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
        loop = "2010CA";
      }
      else if (elements[0].equals("CLM")) {
        loop = "2300";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("71") && getLoopPrevId().equals("2300")) {
        loop = "2310A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2300")) {
        loop = "2310B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2300")) {
        loop = "2310C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
        loop = "2310D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
        loop = "2310E";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2300")) {
        loop = "2310F";
      }
      else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
        loop = "2320";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
        loop = "2330A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
        loop = "2330B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("71") && getLoopPrevId().equals("2320")) {
        loop = "2330C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2320")) {
        loop = "2330D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2320")) {
        loop = "2330E";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
        loop = "2330F";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
        loop = "2330G";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2320")) {
        loop = "2330H";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
        loop = "2330I";
      }
      else if (elements[0].equals("LX")) {
        loop = "2400";
      }
      else if (elements[0].equals("LIN") || elements[0].equals("CTP") || elements[0].equals("REF") && getLoopPrevId()
          .equals("2410")) {
        loop = "2410";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("72") && getLoopPrevId().equals("2400")) {
        loop = "2420A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("ZZ") && getLoopPrevId().equals("2400")) {
        loop = "2420B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
        loop = "2420C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DN") && getLoopPrevId().equals("2400")) {
        loop = "2420D";
      }
      else if (elements[0].equals("SVD")) {
        loop = "2430";
      }
      else if (elements[0].equals("FRM") || elements[0].equals("LQ")) {
        loop = "2440";
      }

      // Set the Loop if found in this segment or set the next segment for the next segment to decide in below routine.
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        setLoopPrevId("0"); // ISA, GS or BHT do not have a direct code in the current sgment to locate the loop so I set this loop than
      }
      else if (elements[0].equals("CLM")) {
        setLoopPrevId("2300");
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
        setLoopPrevId("2320");
      }
      else if (elements[0].equals("LX")) {
        setLoopPrevId("2400");
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
        setLoopPrevId("2000B");
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("23")) {
        setLoopPrevId("2000C");
      }

    }
    catch (ArrayIndexOutOfBoundsException ex) {
      log.error("Could not calculate loop, element index out of bound");
      return false;
    }
    setGlobLoopId(loop);
    return true;
  }

  /**
   * Same two-pass scheme for dental. Here an HL with level 23 does not change loopPrevId, and FRM
   * and LQ have no rule, so they keep the current loop. Trace: after CLM, NM1*DD gives 2310D;
   * after SBR it gives 2330H; after LX it gives 2420B.
   */
  public boolean calculateDentalLoop(String[] elements) {
    if (elements == null || elements.length < 1) {
      return false;
    }
    String loop = getGlobLoopId();
    try {
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        loop = "0000";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("41")) {
        loop = "1000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("40")) {
        loop = "1000B";
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("20")) {
        loop = "2000A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && !getLoopPrevId().equals("2320")) {
        loop = "2010AA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("87")) {
        loop = "2010AB";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PE")) {
        loop = "2010AC";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("22")) {
        loop = "2000B";
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("0")) {
        loop = "2000B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BA";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && (getLoopPrevId().equals("0") || getLoopPrevId()
          .equals("2000B"))) {
        loop = "2010BB";
      }
      else if ((elements.length > 3) && elements[0].equals("HL") && elements[3].equals("23")) {
        loop = "2000C";
      }
      else if (elements[0].equals("PAT")) {
        loop = "2000C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("QC")) {
        loop = "2010CA";
      }
      else if (elements[0].equals("CLM")) {
        loop = "2300";
      }
      else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId()
          .equals("2300")) {
        loop = "2310A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2300")) {
        loop = "2310B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2300")) {
        loop = "2310C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2300")) {
        loop = "2310D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2300")) {
        loop = "2310E";
      }
      else if (elements[0].equals("SBR") && (getLoopPrevId().equals("2300") || getLoopPrevId().equals("2320"))) {
        loop = "2320";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("IL") && getLoopPrevId().equals("2320")) {
        loop = "2330A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("PR") && getLoopPrevId().equals("2320")) {
        loop = "2330B";
      }
      else if (elements[0].equals("NM1") && (elements[1].equals("DN") || elements[1].equals("P3")) && getLoopPrevId()
          .equals("2320")) {
        loop = "2330C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2320")) {
        loop = "2330D";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2320")) {
        loop = "2330E";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("85") && getLoopPrevId().equals("2320")) {
        loop = "2330F";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2320")) {
        loop = "2330G";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2320")) {
        loop = "2330H";
      }
      else if (elements[0].equals("LX")) {
        loop = "2400";
      }
      else if (elements[0].equals("LIN") || elements[0].equals("CTP")) {
        loop = "2410";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("82") && getLoopPrevId().equals("2400")) {
        loop = "2420A";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DD") && getLoopPrevId().equals("2400")) {
        loop = "2420B";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("DQ") && getLoopPrevId().equals("2400")) {
        loop = "2420C";
      }
      else if (elements[0].equals("NM1") && elements[1].equals("77") && getLoopPrevId().equals("2400")) {
        loop = "2420D";
      }
      else if (elements[0].equals("SVD")) {
        loop = "2430";
      }

      // Set the Loop if found in this segment or set the next segment for the next segment to decide in below routine.
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BHT")
          || elements[0].equals("ST")
          || elements[0].equals("SE")) {
        setLoopPrevId("0"); // ISA, GS or BHT do not have a direct code in the current sgment to locate the loop so I set this loop than
      }
      else if (elements[0].equals("CLM")) {
        setLoopPrevId("2300");
      }
      else if (elements[0].equals("SBR") && getLoopPrevId().equals("2300")) {
        setLoopPrevId("2320");
      }
      else if (elements[0].equals("LX")) {
        setLoopPrevId("2400");
      }
      else if (elements.length > 3 && elements[0].equals("HL") && elements[3].equals("22")) {
        setLoopPrevId("2000B");
      }

    }
    catch (ArrayIndexOutOfBoundsException ex) {
      log.error("Could not calculate loop, element index out of bound");
      return false;
    }
    setGlobLoopId(loop);
    return true;
  }

  /**
   * A single pass: loopPrevId becomes a copy of the loop in force before this segment, and the
   * decisions read globLoopId directly.
   */
  public boolean calculatePaymentLoop(String[] elements) {
    if (elements == null || elements.length < 1) {
      return false;
    }
    String loop = getGlobLoopId();

    // The incoming loop is saved as previous before any rule runs.
    setLoopPrevId(loop);
    try {
      // REF and DTM count as header segments only while still in 0000, and later they stay in the
      // current loop. Trace: CLP gives 2100, SVC gives 2110, a following DTM stays in 2110, and
      // PLB returns to 0000.
      if (elements[0].equals("ISA")
          || elements[0].equals("GS")
          || elements[0].equals("BPR")
          || elements[0].equals("TRN")
          || elements[0].equals("CUR")
          || elements[0].equals("ST")
          || elements[0].equals("SE")
          || elements[0].equals("IEA")
          || elements[0].equals("PLB")
          || (elements[0].equals("REF") || elements[0].equals("DTM")) && getGlobLoopId().equals("0000")) {
        loop = "0000";
      }
      else if (elements[0].equals("N1") && elements[1].equals("PR") && getGlobLoopId().equals("0000")) {
        // N1*PR maps to 1000A only from the header loop, while N1*PE maps to 1000B from any loop.
        loop = "1000A";
      }
      else if (elements[0].equals("N1") && elements[1].equals("PE")) {
        loop = "1000B";
      }
      else if (elements[0].equals("LX")) {
        loop = "2000";
      }
      else if (elements[0].equals("CLP")) {
        loop = "2100";
      }
      else if (elements[0].equals("SVC")) {
        loop = "2110";
      }

    }
    catch (ArrayIndexOutOfBoundsException ex) {
      log.error("Could not calculate loop, element index out of bound");
      return false;
    }
    setGlobLoopId(loop);
    return true;
  }

  /**
   * Legacy metadata lookup, first in the current loop and then in any loop. A match found only in
   * another loop is re-parented and reported; outside fragment mode it is discarded and null is
   * returned, which parseSegment treats as invalid.
   */
  private SegmentDictionary findSegMeta(EdiSegment seg) {
    TransactionType tranType = this.currentTransactionType;
    // Control segments can come before any ST or inside an unknown transaction, so they use the
    // professional dictionary.
    if ((tranType == null || tranType == TransactionType.UNKNOWN) && seg.isControlSegment()) {
      // default to professional schema
      tranType = TransactionType.PROF;
    }
    SegmentDictionary segDict = findSegDict(tranType, seg.tag(), seg.qualifier(), getGlobLoopId());
    if (segDict == null) {
      segDict = ediMeta.findSegDict(seg.rawElts(), getGlobLoopId());
      if (segDict == null) {
        registerParsingIssue("Unknown segment '%s'", seg.tag());
      }
      else {
        // segment found but not in the current loop
        segDict = new SegmentDictionary(segDict);
        // Setting the parent to this segment's hash tag lets identifyParent match it through its
        // check of the last parent or the last segment, in fragment mode.
        EdiSegment parentSegment = determineParent();
        if (parentSegment != null) {
          segDict.setParent(parentSegment.hashTag());
        }
        registerParsingIssue("Unexpected segment '%s' for this EDI loop", seg.tag());
        // Outside fragment mode the segment gets no metadata and is therefore left out of the
        // tree.
        if (!this.isFragmentMode) {
          segDict = null;
        }
      }
    }
    return segDict;
  }

  private EdiSegment determineParent() {
    EdiSegment parentSegment = null;
    if (lastParentSegment != null) {
      // When the last segment lies in a different loop than the last parent, the last segment
      // becomes the parent; otherwise the last parent is reused, so a repeated loop does not nest
      // under its previous occurrence.
      if (lastSegment != null && !lastSegment.loop()
          .equals(lastParentSegment.loop())) {
        // exclude repetitive loops
        parentSegment = lastSegment;
      }
      else {
        parentSegment = lastParentSegment;
      }
    }
    return parentSegment;
  }

  /**
   * Up to three keys are tried in order: tag with qualifier, tag with an empty qualifier, and tag
   * with the mapped qualifier. For REF with qualifier LU in loop L they are "REF_LU_L", "REF__L"
   * and "REF_G2_L".
   */
  private SegmentDictionary findSegDict(TransactionType tranType, String segType, String qualifierCode, String loopId) {
    Map<String, SegmentDictionary> tranDict = dict.getDictionary(tranType);

    String segKey = createSegKey(segType, qualifierCode, loopId);
    SegmentDictionary segDict = tranDict.get(segKey);
    if (segDict == null) {
      segKey = createSegKey(segType, null, loopId);
      segDict = tranDict.get(segKey);
    }
    if (segDict == null && StringUtils.isNotBlank(qualifierCode)) {
      // try with the mapped qualifier code
      segKey = createSegKey(segType, adjustQualifierCode(segType, qualifierCode), loopId);
      segDict = tranDict.get(segKey);
    }
    return segDict;
  }

  /**
   * A null qualifier becomes empty, which gives a double underscore as in "NM1__2010AA".
   */
  private String createSegKey(String segType, String qualifierCode, String loopId) {
    if (qualifierCode == null) {
      qualifierCode = "";
    }
    return segType + "_" + qualifierCode + "_" + loopId;
  }

  /**
   * Schema lookup that also links the tree. It finds the segment in the schema for the current
   * loop and attaches it to the registered parent of its parent loop. Loop starters are registered
   * as their loop's parent, and globLoopId is updated. It returns a legacy dictionary so
   * parseElements works as on the legacy path.
   */
  private SegmentDictionary findSegMetaUsingOpenEdi(EdiSegment seg) {
    String segId = seg.tag();
    String loopId = getGlobLoopId();

    // Before the first schema segment the loop id can be blank, so the header loop 0000 is used.
    if (StringUtils.isBlank(loopId)) {
      loopId = "0000";
    }
    String code = seg.qualifier();
    // HL is matched by its level code in element 3, which also replaces its qualifier.
    if (seg.type() == SegmentType.HL) {
      code = seg.getRawElt(3);
      seg.qualifier(code);
      if (code == null) {
        Loggers.ediParsingIssuesLogger.warn("HL element without code in the third position:\n{}", seg.rawElts());
      }
    }

    // With no schema entry this returns null after a warning; parseSegment then drops the segment
    // or, in fragment mode, places it under the last parent.
    LoopSegRef segRefSchema = transactionSchema.findSeg(loopId, segId, code);
    if (segRefSchema == null) {
      registerParsingIssue("Unknown segment '%s'", segId);
      return null;
    }
    // An array flag already set on the segment is kept.
    if (!seg.isArray()) {
      seg.isArray(segRefSchema.isArray());
    }
    EdiSegment parentSeg;
    boolean isSegmentValid = true;
    // A null parent loop id means a root-level segment: the parent stays null and parseSegment
    // adds the segment as a root.
    parentSeg = loopParentSegments.get(segRefSchema.parentSegmentLoopId());
    if (segRefSchema.parentSegmentLoopId() != null && parentSeg == null) {
      registerParsingIssue("Unexpected segment '%s'. It should be part of loop %s but found in %s", seg.tag(),
          segRefSchema.parentSegmentLoopId(), loopId);
      // Falls back to the last entry in insertion order; putting an existing loop id again
      // replaces its segment but keeps its position.
      parentSeg = getLastLoopParentSegment();
      // Outside fragment mode the segment keeps this parent reference but is not added to its
      // children, and globLoopId stays as it was.
      if (!this.isFragmentMode) {
        isSegmentValid = false;
      }
    }
    else {
      String newLoopId = segRefSchema.parent().id();
      // A loop's first segment, or any segment while no loop parent exists yet, becomes the parent
      // of its loop; a repeated loop replaces the earlier entry.
      if (segRefSchema.isLoopFirst() || loopParentSegments.isEmpty()) {
        // top-loop parent segment (e.g. CLM)
        if (segRefSchema.parent() instanceof LoopSchema loopSchema) {
          seg.isArray(loopSchema.isArray());
          seg.isLoopParent(true);
        }
        // register as the current parent of the loop
        loopParentSegments.put(newLoopId, seg);
      }
      // The loop id is updated only when the parent loop was found or none was required.
      setGlobLoopId(newLoopId);
      seg.loop(newLoopId);
    }
    seg.parent = parentSeg;
    if (parentSeg != null && isSegmentValid) {
      parentSeg.segments().add(seg);
    }
    return segRefSchema.toLegacySegmentDictionary();
  }

  /**
   * Iterates only to keep the last value; returns null when the map is empty.
   */
  private EdiSegment getLastLoopParentSegment() {
    EdiSegment lastSegment = null;
    for (EdiSegment ediSegment : loopParentSegments.values()) {
      lastSegment = ediSegment;
    }
    return lastSegment;
  }

  /**
   * Maps codes used by a segment to the code used in JSON files
   */
  private String adjustQualifierCode(String segType, String code) {
    // REF qualifiers LU, 1G and 0B are looked up under G2; every other segment or code is returned
    // unchanged.
    if (segType.equals("REF") && StringUtils.equalsAny(code, new String[] {
        "LU",
        "1G",
        "0B"
    })) {
      return "G2";
    }
    else {
      return code;
    }
  }

  /**
   * Registers the issue as a warning.
   */
  private void registerParsingIssue(String msg, String... params) {
    registerParsingIssue(ParsingIssueSeverity.WARNING, msg, params);
  }

  /**
   * The message is built with String.format, so a literal percent sign in msg must be escaped. The
   * issue is stored, a warning is logged, the issue is counted, then strict mode or ERROR severity
   * throws, and the issue limit is checked last. Apart from the exempt ISA notice, code never
   * continues after an ERROR issue.
   */
  private void registerParsingIssue(ParsingIssueSeverity severity, String msg, String... params) {
    String message = String.format(msg, (Object[]) params);
    ParsingIssue parsingIssue = createParsingIssue(severity, message);
    // Issues past the cap are still counted and can still throw.
    if (this.parsingIssues.size() <= MAX_ISSUES) {
      this.parsingIssues.add(parsingIssue);
    }
    else {
      log.debug("Too many parsing issues");
    }

    String errorMsg = parsingIssue.toFormattedString();
    if (severity == ParsingIssueSeverity.WARNING) {
      if (!this.isSuppressIssueLogging) {
        parsingIssuesLogger.warn(errorMsg);
      }
    }
    numberOfIssues++;
    // The exception carries this issue; issues recorded earlier stay available through the
    // parsingIssues getter.
    if ((this.isStrictMode || severity == ParsingIssueSeverity.ERROR) && !StringUtils.startsWith(message,
        "'ISA' segment not found")) {
      throw new EdiParserException(parsingIssue);
    }
    if (severity == ParsingIssueSeverity.ERROR || severity == null) {
      // let's report errors to the standard error stream to assure visibility
      parsingIssuesLogger.error(errorMsg);
    }
    // When the count reaches the limit, a final ERROR issue without raw text is appended past the
    // MAX_ISSUES cap, and the exception carries the whole list.
    if (this.maxNumberOfIssues >= 0 && numberOfIssues >= this.maxNumberOfIssues) {
      String tooManyMsg = "Too many EDI parsing issues or warnings";
      if (this.fileInfo != null && this.fileInfo.name() != null) {
        tooManyMsg += " in file " + this.fileInfo.name();
      }
      ParsingIssue issue = createParsingIssue(ParsingIssueSeverity.ERROR, tooManyMsg);
      issue.ediString(null);
      parsingIssues.add(issue);
      EdiParserException e = new EdiParserException(tooManyMsg);
      e.issues(parsingIssues);
      throw e;
    }
  }

  /**
   * Captures the current segment number, line number, buffered raw segment and loop, turning blank
   * values into null; the file name is added when a FileInfo is present.
   */
  private ParsingIssue createParsingIssue(ParsingIssueSeverity severity, String message) {
    ParsingIssue parsingIssue = new ParsingIssue(this.segNumber, message).severity(severity).lineNumber(this.lineNumber)
        .ediString(StringUtils.stripToNull(this.segmentLineBuffer))
        .loop(StringUtils.stripToNull(this.globLoopId));
    if (this.fileInfo != null) {
      parsingIssue.fileName(fileInfo.name());
    }
    return parsingIssue;
  }

}
