/*
 * Drives parsing of an EDI source through a LegacyEdiParser that is created on first use. The
 * segments it returns are turned into EdiSeg trees and collected in EdiParsingResults. Settings
 * made through the fluent setters must come before the first parse call, because the legacy parser
 * is built once from them. Transaction mode reads whole transactions, or all segments, on each
 * iteration. Split mode breaks transactions at claim and payment segments and reuses one results
 * object across calls, so a caller can pull batches until isDone is set. Each pass copies and
 * clears the legacy parser's issues and collects code entities, resolving them when a resolver is
 * set.
 */
package hdi.edi.parser;

import hdi.edi.codecollector.CodeEntityCollector;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.license.CliLicenseReader;
import hdi.model.ClaimOrPayment;
import hdi.model.claim.Claim;
import hdi.model.payment.Payment;

import java.io.Closeable;
import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
@Accessors(fluent = true, chain = true)
public class EdiParser implements Closeable {

  public static final String MAX_NUMBER_OF_ISSUES_ENV_NAME = "EDI_PARSER_MAX_WARNINGS";
  public static final int DEFAULT_MAX_NUMBER_OF_ISSUES = 100;

  @Setter
  private CodeEntityResolver codeResolver;
  @Getter
  private final FileInfo fileInfo;
  private LegacyEdiParser legacyParser;
  private final CodeEntityCollector codeEntityCollector = new CodeEntityCollector();
  @Setter
  private boolean buildLoopHierarchy = true;
  @Setter
  private boolean isFragmentMode = false;
  @Setter
  private boolean isSuppressIssueLogging = false;
  @Setter
  private boolean isStrictMode = false;
  @Setter
  private boolean isSplitMode = false;
  @Setter
  private int maxNumberOfIssues;
  private final CliLicenseReader licenseReader = new CliLicenseReader();
  /**
   * Kept between split-mode calls so that each batch continues where the previous one stopped; it
   * is created on the first split-mode call.
   */
  private EdiParsingResults curParsingResultsForBatch;
  /**
   * Hash tags of transaction children that survive, without their own children, when the previous
   * split chunk's segments are discarded.
   */
  private static final Set<String> SEGMENT_KEYS_TO_PRESERVE = Set.of("LX__2000");


  public EdiParser(File ediFile) {
    this(new FileInfo(ediFile));
  }

  public EdiParser(Reader reader) {
    this(new FileInfo(null, reader));
  }

  public EdiParser(FileInfo fileInfo) {
    this.fileInfo = fileInfo;
    // Read once here, so a later maxNumberOfIssues(...) call overrides the environment value as
    // long as it comes before the first parse.
    maxNumberOfIssues = getMaxNumberOfIssues();
  }

  /**
   * A missing variable, or one that is not an integer, gives the default of 100; a bad value is
   * also logged as a warning.
   */
  private int getMaxNumberOfIssues() {
    var maxNumberOfIssuesStr = System.getenv(MAX_NUMBER_OF_ISSUES_ENV_NAME);
    if (maxNumberOfIssuesStr != null) {
      try {
        return Integer.parseInt(maxNumberOfIssuesStr);
      } catch (NumberFormatException e) {
        log.warn("Invalid value for environment variable {}: {}", MAX_NUMBER_OF_ISSUES_ENV_NAME,
            maxNumberOfIssuesStr);
      }
    }
    return DEFAULT_MAX_NUMBER_OF_ISSUES;
  }

  /**
   * Switches this instance to split mode for good, so any later parse call on it also takes the
   * split path.
   */
  public List<Claim> parse837(int batchSize) {
    isSplitMode = true;
    var results = parse(batchSize);
    return results.claims();
  }

  public List<Payment> parse835(int batchSize) {
    isSplitMode = true;
    var results = parse(batchSize);
    return results.payments();
  }

  /**
   * Parse all transactions
   *
   * @return parsed results for all transactions
   */
  public EdiParsingResults parse() {
    // A negative batch size removes the limit in both batch loops, so parsing runs to the end of
    // the input.
    return parse(-1);
  }

  /**
   * Parse number of transactions or claims/payments (batchSize)
   *
   * @param batchSize Number of transactions to parse
   * @return parsed results for batchSize of transactions
   */
  public EdiParsingResults parse(int batchSize) {
    return parse(batchSize, true);
  }

  /**
   * Parse all transactions
   *
   * @return parsed segments of all transactions
   */
  public List<EdiSeg> parseAllSegs() {
    // parse(-1) keeps transactions only, so in transaction mode this returns just the ST-rooted
    // segments.
    return parse(-1).segs();
  }
  public EdiParsingResults parseAll() {
    // In split mode the false flag has no effect, because parseBatchOfClaimsOrPayments ignores it.
    return parse(-1, false);
  }

  private EdiParsingResults parse(int batchSize, boolean isTransactionsOnly) {
    // The legacy parser is created only on the first call; later calls keep reading the same
    // input.
    initLegacyParser();
    if (isSplitMode) {
      return parseBatchOfClaimsOrPayments(batchSize);
    }
    return parseBatchOfTransactions(batchSize, isTransactionsOnly);
  }

  @NotNull
  private EdiParsingResults parseBatchOfTransactions(int batchSize, boolean isTransactionsOnly) {
    EdiParsingResults results = new EdiParsingResults(fileInfo);
    List<EdiSeg> segs = new ArrayList<>();
    List<EdiSeg> segsFromBatch = new ArrayList<>();
    int segCount = 0;
    if (!isTransactionsOnly) {
      // Clearing the stop segment types lets the legacy parser return segments outside
      // transactions, and the loop below keeps them as plain EdiSeg entries.
      legacyParser.stopSegTypes(List.of());
    }
    results.ediSeparators(legacyParser.ediSeparators());
    // Each iteration takes one chunk from the legacy parser, and segCount counts chunks, not
    // segments. For example, batchSize 3 stops after three non-empty chunks unless the input runs
    // out first.
    for (; segCount < batchSize || batchSize < 0; segCount++) {
      segsFromBatch = parseNextTranOrAllSegments(legacyParser, results, isTransactionsOnly);
      if (segsFromBatch.isEmpty()) {
          break;
      }
      segs.addAll(segsFromBatch);
    }

    // Only an empty final chunk means the input is used up; stopping because the batch is full
    // leaves the parser open for the next call.
    if (segsFromBatch.isEmpty()) {
      legacyParser.close();
      results.isDone(true);
    }
    log.debug("Parsed {} root segment(s)", segCount);
    results.segs(segs);
    prepDerived(results);
    return results;
  }

  private List<EdiSeg> parseNextTranOrAllSegments(LegacyEdiParser legacyParser, EdiParsingResults ediParsingResults,
      boolean isTransactionsOnly) {

    List<EdiSeg> segs = new ArrayList<>();
    var legacyEdiSegs = legacyParser.parseSegments();
    copyParsingIssues(legacyParser, ediParsingResults);
    ediParsingResults.parsedSegIndex(0);
    for (EdiSegment legacySeg : legacyEdiSegs) {
      if (legacySeg.type() == SegmentType.ST) {
        // Loops are built only when buildLoopHierarchy is set and the legacy parser has no
        // transaction schema.
        var buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
        ediParsingResults.groupControlNumber(legacyParser.groupControlNumber());
        EdiSeg seg = new EdiTransactionSeg(legacySeg, buildLoops, ediParsingResults)
            .transactionType(legacyParser.currentTransactionType());
        segs.add(seg);
      } else if (!isTransactionsOnly) {
        EdiSeg seg = new EdiSeg(legacySeg, buildLoopHierarchy, ediParsingResults);
        segs.add(seg);
      }
    }
    // Codes are collected from every segment built in this chunk. The resolver, however, receives
    // the whole holder kept in the results, not only this chunk's codes.
    CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(segs);
    ediParsingResults.addCodeEntities(codeEntHolder.codes());
    if (codeResolver != null) {
      codeResolver.resolve(ediParsingResults.codeEntityHolder());
    }
    return segs;
  }

  private EdiParsingResults parseBatchOfClaimsOrPayments(int batchSize) {
    // Tells the legacy parser to split at CLM, CLP, INS and PLB segments.
    legacyParser.splitSegTypes(List.of(SegmentType.CLM, SegmentType.CLP, SegmentType.INS, SegmentType.PLB));
    if (curParsingResultsForBatch == null) {
      curParsingResultsForBatch = new EdiParsingResults(fileInfo);
    } else {
      // On later calls the previous batch's entities are cleared while the results object itself
      // is reused.
      curParsingResultsForBatch.clearEntsSplitTranBatch();
    }
    EdiParsingResults ediParsingResults = curParsingResultsForBatch;
    // Once the input is used up, each further call returns the same results at once without
    // parsing.
    if (ediParsingResults.isDone()) {
      return ediParsingResults;
    }
    int rootEntityCount = 0;
    // rootEntityCount is read again from the results after each chunk, so the loop ends once it
    // reaches batchSize or the input ends.
    while (rootEntityCount < batchSize || batchSize < 0) {
      parseBySplitSeg(ediParsingResults);
      rootEntityCount = ediParsingResults.rootEntityCount();
      if (ediParsingResults.isDone()) {
        break;
      }
    }

    log.debug("Parsed {} root entities in split mode", rootEntityCount);
    return ediParsingResults;
  }

  private void parseBySplitSeg(EdiParsingResults ediParsingResults) {
    ediParsingResults.clearEntsForSplitTranChunk();

    // The previous root is captured before parsing so that its old children can be dropped and it
    // can be compared with the new root.
    EdiSegment oldRootSeg = legacyParser.getCurrentRootParent();
    if (oldRootSeg != null) {
      clearTransactionChildSegsForSplit(oldRootSeg);
    }

    legacyParser.parseSegments();
    copyParsingIssues(legacyParser, ediParsingResults);
    EdiSegment rootSeg = legacyParser.getCurrentRootParent();

    if (rootSeg != null) {
      // True when the new chunk still belongs to the same transaction segment as the previous one.
      ediParsingResults.isPreserveTransaction(oldRootSeg == rootSeg);

      ediParsingResults.ediSeparators(legacyParser.ediSeparators());
      var buildLoops = buildLoopHierarchy && legacyParser.transactionSchema() == null;
      ediParsingResults.groupControlNumber(legacyParser.groupControlNumber());
      EdiSeg seg = new EdiTransactionSeg(rootSeg, buildLoops, ediParsingResults)
          .transactionType(legacyParser.currentTransactionType());
      ediParsingResults.segs().add(seg);
      prepDerived(ediParsingResults);
      CodeEntityHolder codeEntHolder = codeEntityCollector.processEdi(List.of(seg));
      if (codeResolver != null) {
        // Unlike transaction mode, the resolver here sees only the codes collected from this
        // chunk.
        codeResolver.resolve(codeEntHolder);
      }
      ediParsingResults.addCodeEntities(codeEntHolder.codes());
    } else {
      // No root segment after parsing means the input is used up.
      legacyParser.close();
      ediParsingResults.isDone(true);
    }
  }

  private void clearTransactionChildSegsForSplit(EdiSegment transactionSegment) {
    //Removing the segments of the previous transaction, keeping only the preserved ones without their children
    List<EdiSegment> childSegs = transactionSegment.segments();
    // LinkedHashMap keeps first-seen order and one segment per hash tag; if a tag repeats, the
    // last segment with it wins.
    Map<String, EdiSegment> childSegMap = new LinkedHashMap<>();
    for (EdiSegment childSeg : childSegs) {
      if (SEGMENT_KEYS_TO_PRESERVE.contains(childSeg.hashTag())) {
        // Children of a preserved segment are dropped as well.
        childSeg.segments(new ArrayList<>());
        childSegMap.put(childSeg.hashTag(), childSeg);
      }
    }
    transactionSegment.segments(new ArrayList<>(childSegMap.values()));
  }

  /**
   * Runs prepDerived on each payment and each claim currently held in the results.
   */
  private void prepDerived(EdiParsingResults parsingResults) {
    parsingResults.payments().forEach(ClaimOrPayment::prepDerived);
    parsingResults.claims().forEach(ClaimOrPayment::prepDerived);
  }

  private void copyParsingIssues(LegacyEdiParser legacyParser, EdiParsingResults parsingResults) {
    parsingResults.addParsingIssues(legacyParser.parsingIssues());
    // The legacy parser's list is cleared after copying so that the next chunk does not copy the
    // same issues again.
    legacyParser.parsingIssues().clear();
  }

  private void initLegacyParser() {
    if (legacyParser == null) {
      legacyParser = new LegacyEdiParser(fileInfo, isStrictMode, isFragmentMode,
          isSuppressIssueLogging)
          .maxNumberOfIssues(maxNumberOfIssues);
    }
  }

  @Override
  public void close() {
    // Does nothing if no parse call has created the legacy parser yet.
    if (legacyParser != null) {
      legacyParser.close();
    }
  }
}
