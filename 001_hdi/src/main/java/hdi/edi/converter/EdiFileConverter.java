/*
 * Converts EDI input files into JSON/JSONL or CSV/Excel output, chosen by the OutputFormat fixed
 * at construction. convertFiles checks the destination, turns the input path and patterns into a
 * list of files, and hands them to the CSV path or the JSON path. Both paths read each file
 * through an EdiParser in chunks of chunkSize(). Each chunk is collected in a RootObjContainer,
 * written out, and then cleared, so only the current chunk is held between writes. The instance
 * keeps state across calls: chunkSize, schemaHolder, csvConversionSchemaName, conversionContext
 * and cliLogger are filled in on first use and reused by later conversions on the same object.
 */
package hdi.edi.converter;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.cli.CliException;
import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.csv.CsvConversionContext;
import hdi.edi.csv.CsvConversionException;
import hdi.edi.csv.CsvConverter;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;
import hdi.model.ErrorInfo;
import hdi.model.RootObjContainer;
import hdi.util.FileScanner;
import hdi.util.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Accessors(fluent = true)
@Slf4j
public class EdiFileConverter {

    /**
     * Chunk size used by chunkSize() when the chunkSize field is 0 and split mode is off.
     */
    public static final int DEFAULT_CHUNK_SIZE_TRAN = 5;
    /**
     * Chunk size used by chunkSize() when the chunkSize field is 0 and split mode is on.
     */
    public static final int DEFAULT_CHUNK_SIZE_SPLIT = 200;

    /**
     * Logger name switched to when progress display is off. It is also assigned to the static
     * LegacyEdiParser.parsingIssuesLogger, so the switch reaches beyond this instance.
     */
    public static final String CLI_FILE_ONLY_LOGGER = "hdi.edi.converter.CliFileOnlyLogger";

    /**
     * Zero means "use the default". setDefaultChunkSizeIfNeeded writes the resolved default back
     * here, so changing isSplitMode after the first conversion no longer changes the chunk size.
     */
    @Setter
    private int chunkSize = 0;

    private final OutputFormat outputFormat;

    /**
     * Split mode picks the default chunk size, is passed to every parser, and changes which counts
     * trigger progress lines and appear in log messages.
     */
    @Setter
    private boolean isSplitMode;

    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private boolean isFormatJson = false;

    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private boolean isShowProgress = true;

    /**
     * When true, parsing issues are written into the output: as ErrorInfo objects for JSON, or as
     * single-column rows for CSV.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private boolean isSerializeParsingIssues = false;

    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private int maxNumberOfIssues = EdiParser.DEFAULT_MAX_NUMBER_OF_ISSUES;

    /**
     * Passed to RootObjContainer.fromParsingResults for every chunk parsed.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private boolean asSegments = false;

    /**
     * When true, the container's EDI transactions are serialized ahead of the other objects in
     * each JSON chunk.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private boolean isSerializeTransactions = false;

    /**
     * Loaded lazily by convertFilesToCsv when still null, then reused for every later CSV
     * conversion.
     */
    @Setter
    @Accessors(fluent = true, chain = true)
    private SchemaHolder schemaHolder;

    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private String csvConversionSchemaFileName;

    /**
     * Defaulted once by the first CSV conversion that finds it null. The default depends on
     * whether that call had a writer, and later calls keep the same value.
     */
    @Getter
    @Setter
    @Accessors(fluent = true, chain = true)
    private String csvConversionSchemaName;

    /**
     * Replaced for each CSV output target. Its converter is created lazily on the first non-empty
     * chunk whose transaction type passes the filter.
     */
    @Getter
    private CsvConversionContext conversionContext;

    /**
     * Empty immutable list passed as the list names to every CsvConversionContext.
     */
    private final List<String> csvListNames = List.of();

    @Accessors(fluent = true, chain = true)
    @Setter
    private CodeEntityResolver codeResolver;

    /**
     * Replaced by the file-only logger in convertFiles when isShowProgress is false, and never
     * switched back afterwards.
     */
    private Logger cliLogger = LoggerFactory.getLogger(EdiFileConverter.class);

    /**
     * Null accepts every transaction type. Otherwise CSV conversion skips any file whose first
     * non-empty chunk has a different type.
     */
    @Setter
    @Accessors(chain = true, fluent = true)
    private TransactionType transactionTypeFilter;

    public EdiFileConverter(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * Collects the whole output in memory. With the EXCEL format this throws
     * CsvConversionException, because no output file is given.
     */
    public String convertFileToString(File ediFile) {
        StringWriter writer = new StringWriter();
        convertFile(ediFile, new NamedWriter(writer));
        return writer.toString();
    }

    public void convertFile(final File ediFile, final File outFileOrDir) {
        convertFiles(ediFile, null, false, outFileOrDir, null);
    }

    public void convertFile(final File ediFile, final NamedWriter namedWriter) {
        convertFiles(ediFile, null, false, null, namedWriter);
    }

    public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, File outFileOrDir) {
        convertFiles(ediFileOrDir, patterns, isRecursive, outFileOrDir, null);
    }

    public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, NamedWriter namedWriter) {
        convertFiles(ediFileOrDir, patterns, isRecursive, null, namedWriter);
    }

    /**
     * Shared entry point for all overloads. When both a file and a writer are given, the writer is
     * used for single output, while directory output ignores it on the CSV path.
     */
    public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive,
                             File outFileOrDir, NamedWriter namedWriter) {
        // At least one destination is required, and Excel additionally needs a real file.
        if (outFileOrDir == null && namedWriter == null) {
            throw new IllegalArgumentException("You must provide output file or writer");
        }
        if (outFileOrDir == null && outputFormat == OutputFormat.EXCEL) {
            throw new CsvConversionException("You must provide output file when converting to Excel.");
        }

        setDefaultChunkSizeIfNeeded();

        // When inference returns a result, its directory and patterns replace both arguments,
        // overriding any patterns the caller passed.
        FilesUtils.DirAndPatterns dirAndPatterns = FilesUtils.inferPatternsFromInputFileOrDir(ediFileOrDir);
        if (dirAndPatterns != null) {
            ediFileOrDir = dirAndPatterns.dir();
            patterns = dirAndPatterns.patterns();
        }

        if (!ediFileOrDir.exists()) {
            throw new CliException("File or directory %s does not exist", ediFileOrDir.getAbsolutePath());
        }

        // A directory with no patterns is scanned with "*". A plain file with no patterns is
        // converted on its own in the else branch below.
        if (StringUtils.isBlank(patterns) && ediFileOrDir.isDirectory()) {
            patterns = "*";
        }

        // The logger swap is applied before any logging below, so even the scanning message goes
        // to the file-only logger.
        if (!isShowProgress) {
            cliLogger = LoggerFactory.getLogger(CLI_FILE_ONLY_LOGGER);
            LegacyEdiParser.parsingIssuesLogger = cliLogger;
        }

        Collection<File> files;
        // Patterns only make sense for a directory. A scan that matches nothing is treated as an
        // error rather than producing empty output.
        if (StringUtils.isNotBlank(patterns)) {
            if (!ediFileOrDir.isDirectory()) {
                throw new CliException("You must provide directory when specifying patterns. " +
                        "You provided path to the file: %s", ediFileOrDir.getAbsolutePath());
            }

            cliLogger.info("Scanning '{}' for files matching '{}'", ediFileOrDir.getPath(), patterns);

            files = FileScanner.scanFiles(ediFileOrDir.getAbsolutePath(), patterns, isRecursive);
            if (files.isEmpty()) {
                throw new CliException("Did not file any files matching '%s' in '%s'",
                        patterns, ediFileOrDir.getAbsolutePath());
            }
        } else {
            files = List.of(ediFileOrDir);
        }

        if (outputFormat.isCsvOrExcel()) {
            convertFilesToCsv(files, outFileOrDir, namedWriter);
        } else {
            convertFilesToJson(files, outFileOrDir, namedWriter);
        }
    }

    /**
     * Makes the resolved default permanent by storing it in the field.
     */
    private void setDefaultChunkSizeIfNeeded() {
        chunkSize = chunkSize();
    }

    /**
     * Resolves the effective size without changing state. For example, a field of 0 with split
     * mode on gives 200, and a field of 10 gives 10 in either mode.
     */
    public int chunkSize() {
        int effectiveChunkSize = chunkSize;
        if (effectiveChunkSize == 0) {
            effectiveChunkSize = isSplitMode ? DEFAULT_CHUNK_SIZE_SPLIT : DEFAULT_CHUNK_SIZE_TRAN;
        }

        return effectiveChunkSize;
    }

    /**
     * Public and also called from convertFiles. Resolving the chunk size again here covers callers
     * that invoke it directly.
     */
    @SneakyThrows
    public void convertFilesToCsv(Collection<File> ediFiles, File outFileOrDir, NamedWriter namedWriter) {

        setDefaultChunkSizeIfNeeded();

        if (schemaHolder == null) {
            if (csvConversionSchemaFileName == null) {
                schemaHolder = SchemaHolder.loadSchemas();
            } else {
                schemaHolder = SchemaHolder.loadSchemas(csvConversionSchemaFileName);
            }
        }

        // A writer destination defaults to the "lines-with-header-repeat-first-row" schema, and a
        // file destination defaults to "default".
        if (csvConversionSchemaName == null) {
            if (namedWriter != null) {
                csvConversionSchemaName = "lines-with-header-repeat-first-row";
            } else {
                csvConversionSchemaName = "default";
            }
        }

        // Single output shares one context across all input files, so every file lands in the same
        // CSV. When the target is a file path, the first input file is passed only to satisfy
        // determineOutputFile, which reads it for directories alone.
        if (isSingleOutput(outFileOrDir)) {
            if (namedWriter != null) {
                conversionContext = new CsvConversionContext(null, namedWriter.writer(),
                        csvListNames, csvConversionSchemaName);
            } else {
                File outFile = determineOutputFile(ediFiles.iterator().next(), outFileOrDir);
                conversionContext = new CsvConversionContext(outFile, null,
                        csvListNames, csvConversionSchemaName);
            }

            logStartCsvConversion(ediFiles, outFileOrDir, namedWriter);

            performCsvConversion(ediFiles, outFileOrDir, namedWriter);
        } else {
            // Directory output gets a fresh context and output file for each input file, for
            // example /out/claims plus the format extension for claims.edi.
            if (!outFileOrDir.isDirectory()) {
                throw new CliException("The output must be an existing directory when converting to %s. " +
                        "You provided: %s", outputFormat, outFileOrDir.getAbsolutePath());
            }

            logStartCsvConversion(ediFiles, outFileOrDir, namedWriter);

            for (File ediFile : ediFiles) {
                File outFile = determineOutputFile(ediFile, outFileOrDir);
                conversionContext = new CsvConversionContext(outFile, null,
                        csvListNames, csvConversionSchemaName);

                performCsvConversion(List.of(ediFile), outFile, null);
            }
        }
    }

    private void logStartCsvConversion(Collection<File> ediFiles, File outFileOrDir, NamedWriter namedWriter) {
        cliLogger.info("Converting {} file(s) to {} using '{}' schema",
                ediFiles.size(), getDestinationStringForLogging(outFileOrDir, namedWriter), csvConversionSchemaName);
    }

    private String getDestinationStringForLogging(File outFileOrDir, NamedWriter namedWriter) {
        //noinspection ConstantConditions
        return outFileOrDir != null ? outFileOrDir.getPath() : namedWriter.name();
    }

    /**
     * The stopwatch is started once per call. When several files share one output, each file's log
     * line reports time elapsed since the batch began, not since that file began.
     */
    private void performCsvConversion(Collection<File> ediFiles, File outFileOrDir, NamedWriter namedWriter)
            throws IOException {
        StopWatch sw = StopWatch.createStarted();

        RootObjContainer rootObjContainer = new RootObjContainer();
        // The try/finally makes sure the output manager is closed even when parsing or conversion
        // throws partway through.
        try {
            if (ediFiles.size() == 1) {
                cliLogger.info("Converting {} to {}", ediFiles.iterator().next().getPath(),
                        getDestinationStringForLogging(outFileOrDir, namedWriter));
            }

            cliLogger.debug("Conversion schema file: {}", schemaHolder.schemaFile().getPath());

            for (File ediFile : ediFiles) {
                if (ediFiles.size() > 1) {
                    logStartFileProcessing(ediFile);
                }
                // Resetting counts per file makes each file's log line report only that file's
                // totals.
                rootObjContainer.clearWithCounts();
                convertFileToCsv(ediFile, conversionContext, rootObjContainer);
                logProcessedFile(rootObjContainer.counts(), ediFile, sw);
            }

        } finally {
            // A converter exists only if some chunk passed the type checks. When every file was
            // empty or skipped, there is nothing to close.
            if (conversionContext.converter() != null) {
                conversionContext.converter().outputMgr().close();
            }
        }
    }

    /**
     * Parses one file chunk by chunk and writes each chunk through the context's converter. The
     * first non-empty chunk decides whether the whole file is accepted. A file is skipped, with
     * its counts cleared, when its type fails the filter or differs from the type the converter
     * was built for. For example, if the converter was built for type A and a later file opens
     * with type B, that file is skipped and its log line reports zero.
     */
    private void convertFileToCsv(File ediFile, CsvConversionContext conversionContext,
                                  RootObjContainer rootEntityContainer) {
        boolean isDone;
        int chunkI = 0;
        ClaimPaymentParsingState state;
        TransactionType fileTransactionType;
        CsvConverter converter = conversionContext.converter();
        try (EdiParser ediParser = createEdiParser(ediFile)) {
            do {
                state = parseChunk(rootEntityContainer, ediParser, chunkSize);
                isDone = state.isDone();
                // Empty chunks are neither checked nor converted. In a do-while loop, continue
                // still evaluates the !isDone condition, so the loop ends after an empty final
                // chunk.
                if (state.rootEntityContainer().isEmpty()) {
                    continue;
                }
                // chunkI only advances after a non-empty chunk is converted, so this check runs on
                // the first chunk that actually has content.
                if (chunkI == 0) {
                    fileTransactionType = rootEntityContainer.getRootEntityTransactionType();
                    if (transactionTypeFilter == null || transactionTypeFilter == fileTransactionType) {
                        // The converter is created from the first accepted file's transaction
                        // type. Later files in the same context reuse it, which is why the type
                        // comparison below is needed.
                        if (converter == null) {
                            TransactionType transactionType = rootEntityContainer.getRootEntityTransactionType();
                            converter = conversionContext.initConverter(schemaHolder, outputFormat, transactionType);
                        }

                        if (fileTransactionType != converter.schema().transactionTypeInUse()) {
                            // TODO: Do we want to create a new output file in this case?
                            // Or add a sheet for it?
                            cliLogger.warn("File {} contains transactions of type {}, but previous files contained {}. " +
                                            "Skipping this file",
                                    ediFile.getName(),
                                    fileTransactionType.ediCode(),
                                    converter.schema().transactionTypeInUse().ediCode());
                            rootEntityContainer.clearWithCounts();
                            return;
                        }
                    } else {
                        cliLogger.info("File {} contains transactions of type {}, skipping because of the " +
                                        "transaction filter {}", ediFile.getName(), fileTransactionType.ediCode(),
                                transactionTypeFilter.ediCode());
                        rootEntityContainer.clearWithCounts();
                        return;
                    }
                }

                convertChunkToCsv(rootEntityContainer, conversionContext);
                logProcessedChunk(rootEntityContainer.counts());

                chunkI++;

            } while (!isDone);

            // Writes out whatever is still in the container after the last chunk, but only when a
            // converter exists to write it.
            if (!rootEntityContainer.isEmpty() && converter != null) {
                convertChunkToCsv(rootEntityContainer, conversionContext);
            }
        }
    }

    /**
     * Converts one root entity from the container, then appends parsing issues if enabled. It uses
     * clear() rather than clearWithCounts(), because the counts are read right after this call for
     * the progress log.
     */
    private void convertChunkToCsv(RootObjContainer rootEntityContainer,
                                   CsvConversionContext conversionContext) {
        conversionContext.converter().convert(rootEntityContainer.getOneOfRootEntities());
        if (isSerializeParsingIssues && rootEntityContainer.containsParsingIssues()) {
            convertParsingIssuesToCsv(conversionContext, rootEntityContainer);
        }
        rootEntityContainer.clear();
    }

    /**
     * Writes each issue as a one-column row into the first output list of the schema. When no
     * output manager is available it logs a warning instead of failing.
     */
    private void convertParsingIssuesToCsv(CsvConversionContext conversionContext,
                                           RootObjContainer rootEntityContainer) {
        if (conversionContext != null
                && conversionContext.converter() != null
                && conversionContext.converter().outputMgr() != null) {
            String listName = conversionContext.converter().schema().getListNamesForOutput().get(0);
            for (final ParsingIssue parsingIssue : rootEntityContainer.parsingIssues()) {
                conversionContext.converter().outputMgr().writeRow(listName, List.of(parsingIssue.toFormattedStringForCsv()));
            }
        } else {
            log.warn("Conversion context or outputMgr is null, unable to serialize parsing issues to CSV.");
        }
    }

    /**
     * Single output uses one serializer: writeStart runs once, every file's objects stream into
     * it, and writeEnd runs once, giving a single JSON document or JSONL stream. Directory output
     * delegates each file to convertFileToJson with its own writer. The NamedWriter, including one
     * supplied by the caller, is closed when its try-with-resources block ends.
     */
    @SneakyThrows
    public void convertFilesToJson(Collection<File> ediFiles, File outFileOrDir,
                                   NamedWriter providedNamedWriter) {
        setDefaultChunkSizeIfNeeded();

        if (isSingleOutput(outFileOrDir)) {
            try (NamedWriter nameAndWriter = openOutputForJson(null, outFileOrDir, providedNamedWriter);
                 JsonObjectSerializer serializer = new JsonObjectSerializer(nameAndWriter.writer(),
                         outputFormat == OutputFormat.JSONL, isFormatJson)
            ) {
                RootObjContainer rootObjContainer = new RootObjContainer();

                cliLogger.info("Converting {} file(s) to {}", ediFiles.size(), nameAndWriter.name());

                serializer.writeStart();
                for (File ediFile : ediFiles) {
                    StopWatch sw = StopWatch.createStarted();
                    boolean isDone;
                    try (EdiParser ediParser = createEdiParser(ediFile)) {
                        logStartFileProcessing(ediFile);

                        // Counts are reset at the start of each file and cleared again after its
                        // log line, so every file reports only its own totals.
                        rootObjContainer.clearWithCounts();
                        do {
                            ClaimPaymentParsingState state =
                                    parseChunkForJson(rootObjContainer, ediParser, chunkSize, serializer);
                            isDone = state.isDone();
                        } while (!isDone);

                        // Writes any objects left in the container after the final chunk.
                        if (!rootObjContainer.isEmpty()) {
                            serialize(rootObjContainer, serializer);
                        }

                        logProcessedFile(rootObjContainer.counts(), ediFile, sw);
                        rootObjContainer.clearCounts();
                    }
                }
                serializer.writeEnd();
            }
        } else {
            for (File ediFile : ediFiles) {
                try (NamedWriter nameAndWriter = openOutputForJson(ediFile, outFileOrDir, providedNamedWriter)) {
                    StopWatch sw = StopWatch.createStarted();
                    cliLogger.info("Converting {} to {}", ediFile.getPath(), nameAndWriter.name());
                    RootObjContainer rootObjContainer = convertFileToJson(ediFile, nameAndWriter.writer());
                    logProcessedFile(rootObjContainer.counts(), ediFile, sw);
                }
            }
        }
    }

    /**
     * Parses one chunk and serializes it straight away. On failure, the error is written into the
     * output and the JSON structure is closed with writeEnd before the exception is rethrown, so
     * the output up to the failure stays complete. A progress line is logged only for chunks that
     * are not the last one, because the file's final totals are logged separately.
     */
    private ClaimPaymentParsingState parseChunkForJson(RootObjContainer rootObjContainer, EdiParser ediParser,
                                                       int chunkSize, JsonObjectSerializer serializer)
            throws IOException {

        ClaimPaymentParsingState state;
        try {
            state = parseChunk(rootObjContainer, ediParser, chunkSize);
        } catch (Exception e) {
            serializeException(e, ediParser, serializer);
            serializer.writeEnd();
            throw e;
        }

        // The emptiness test uses the chunk's own container. The serialize call passes the
        // cumulative container, which serialize clears after writing.
        if (!state.rootEntityContainer().isEmpty()) {
            serialize(rootObjContainer, serializer);
            if (!state.isDone()) {
                logProcessedChunk(rootObjContainer.counts());
            }
        }

        return state;
    }

    /**
     * Returns the container so the caller can log that file's counts.
     */
    @SneakyThrows
    private RootObjContainer convertFileToJson(File ediFile, Writer writer) {
        RootObjContainer rootObjContainer = new RootObjContainer();
        try (EdiParser ediParser = createEdiParser(ediFile);
             JsonObjectSerializer serializer = new JsonObjectSerializer(writer,
                     outputFormat == OutputFormat.JSONL, isFormatJson)
        ) {
            serializer.writeStart();

            boolean isDone;
            do {
                ClaimPaymentParsingState state =
                        parseChunkForJson(rootObjContainer, ediParser, chunkSize, serializer);
                isDone = state.isDone();
            } while (!isDone);

            if (!rootObjContainer.isEmpty()) {
                serialize(rootObjContainer, serializer);
            }

            serializer.writeEnd();
        }
        return rootObjContainer;
    }

    /**
     * For example, null gives true (writer output), a path "out.json" that does not exist gives
     * true, and an existing directory gives false.
     */
    private boolean isSingleOutput(File outFileOrDir) {
        // Without an output file we write to the provided writer
        // There are multiple outputs only when outFileOrDir is an existing directory
        return outFileOrDir == null
                || !(outFileOrDir).isDirectory()
                || !(outFileOrDir).exists();
    }

    /**
     * A caller's writer always takes precedence. Otherwise the method creates the parent of
     * outFileOrDir and opens the target, overwriting any existing content because of
     * TRUNCATE_EXISTING. ediFile is null for single output, which is fine because
     * determineOutputFile reads it only when the target is a directory. The caller is responsible
     * for closing the returned writer.
     */
    @SneakyThrows
    private NamedWriter openOutputForJson(File ediFile, File outFileOrDir,
                                          NamedWriter namedWriter) {
        if (namedWriter != null) {
            return namedWriter;
        }

        File outFile = determineOutputFile(ediFile, outFileOrDir);

        File parentDir = outFileOrDir.getParentFile();
        if (parentDir != null) {
            FileUtils.forceMkdir(parentDir);
        }

        Writer writer = Files.newBufferedWriter(outFile.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        String fileName = outFile.getPath();
        return new NamedWriter(fileName, writer);
    }

    /**
     * Builds a new parser for each file from the instance settings. Every caller opens it in
     * try-with-resources so it gets closed.
     */
    private EdiParser createEdiParser(File ediFile) {
        return new EdiParser(ediFile)
                .isSplitMode(isSplitMode)
                .codeResolver(codeResolver)
                .maxNumberOfIssues(maxNumberOfIssues);
    }

    /**
     * For a directory, the input's base name gets the format extension, for example /in/claims.edi
     * into /out becomes /out/claims plus "." and the extension. For a file path, the extension is
     * appended only when the name has none, so "result" gets it and "result.txt" is kept as is.
     */
    private File determineOutputFile(File ediFile, File outputFileOrDir) {
        File outFile = outputFileOrDir;
        if (outputFileOrDir.isDirectory()) {
            String outFileName;
            outFileName = FilenameUtils.getBaseName(ediFile.getAbsolutePath());
            outFile = new File(outputFileOrDir, outFileName + getExt());
        } else {
            String ext = FilenameUtils.getExtension(outFile.getName());
            if (StringUtils.isBlank(ext)) {
                outFile = new File(outFile.getAbsolutePath() + getExt());
            }
        }
        return outFile;
    }

    private String getExt() {
        return "." + outputFormat.extension();
    }

    /**
     * Adds the new chunk to the cumulative container, but returns a state holding only the chunk's
     * own container, so callers can tell whether this particular chunk produced anything.
     */
    private ClaimPaymentParsingState parseChunk(RootObjContainer rootObjContainer, EdiParser ediParser, int chunkSize) {
        EdiParsingResults ediParsingResults = ediParser.parse(chunkSize);
        RootObjContainer rootObjContainerForChunk =
                RootObjContainer.fromParsingResults(ediParsingResults, asSegments);
        rootObjContainer.add(rootObjContainerForChunk);
        return new ClaimPaymentParsingState(rootObjContainerForChunk, ediParsingResults);
    }

    /**
     * Writes the groups in a fixed order: transactions (if enabled), root objects, claims,
     * coverages, statuses, segments, then parsing issues. It then clears the container and flushes
     * the serializer, so each chunk reaches the writer before the next one is parsed.
     */
    private void serialize(RootObjContainer rootObjContainer, JsonObjectSerializer serializer)
            throws IOException {
        if (isSerializeTransactions) {
            serializeArray(rootObjContainer.ediTransactions(), serializer);
        }

        serializeArray(rootObjContainer.rootObjs(), serializer);
        serializeArray(rootObjContainer.claims(), serializer);
        serializeArray(rootObjContainer.coverages(), serializer);
        serializeArray(rootObjContainer.statuses(), serializer);

        if (rootObjContainer.segments() != null) {
            for (JsonNode jsonNode : rootObjContainer.segments()) {
                serializer.serialize(jsonNode);
            }
        }

        if (isSerializeParsingIssues && rootObjContainer.parsingIssues() != null) {
            serializeParsingIssues(serializer, rootObjContainer.parsingIssues());
        }

        rootObjContainer.clear();

        serializer.flush();
    }

    private void serializeArray(Collection<?> rootObjs, JsonObjectSerializer serializer)
            throws IOException {
        if (rootObjs != null) {
            for (Object rootObj : rootObjs) {
                serializer.serialize(rootObj);
            }
        }
    }

    /**
     * A parser exception carrying issues is written as one ErrorInfo per issue, without a file
     * name. Any other exception becomes a single ErrorInfo tagged with the parser's file name when
     * one is available.
     */
    private void serializeException(Exception exception, EdiParser ediParser,
                                    JsonObjectSerializer serializer)
            throws IOException {
        FileInfo fileInfo = ediParser != null ? ediParser.fileInfo() : null;
        if (exception instanceof EdiParserException parserException && parserException.hasIssues()) {
            serializeParsingIssues(serializer, parserException.issues());
        } else {
            serializeErrorInfo(new ErrorInfo(exception), serializer, fileInfo);
        }
    }

    private void serializeParsingIssues(JsonObjectSerializer serializer, List<ParsingIssue> parsingIssues)
            throws IOException {
        for (final ParsingIssue parsingIssue : parsingIssues) {
            ErrorInfo errorInfo = parsingIssue.toErrorInfo();
            serializeErrorInfo(errorInfo, serializer, null);
        }
    }

    private void serializeErrorInfo(ErrorInfo errorInfo, JsonObjectSerializer serializer, FileInfo fileInfo)
            throws IOException {
        if (fileInfo != null) {
            errorInfo.fileName(fileInfo.name());
        }
        serializer.serialize(errorInfo);
    }

    /**
     * Because && binds tighter than ||, this logs when (split mode is off and transactions > 0),
     * or (split mode is on and claims > 0), or payments > 0.
     */
    private void logProcessedChunk(RootObjContainer.Counts totalCounts) {
        if (!isSplitMode && totalCounts.tranCount() > 0 ||
                isSplitMode && totalCounts.claimCount() > 0 ||
                totalCounts.paymentCount() > 0) {
            String msg = createLogMessage(totalCounts);
            msg += " ...";
            cliLogger.info(msg);
        }
    }

    private void logStartFileProcessing(File ediFile) {
        cliLogger.info("Converting {}", ediFile.getPath());
    }

    /**
     * The "{}" placeholder is filled by the StopWatch's string form of its elapsed time, producing
     * for example "Converted 2 transaction(s) from a.edi in " followed by that time.
     */
    private void logProcessedFile(RootObjContainer.Counts totalCounts, File ediFile, StopWatch sw) {
        String msg = createLogMessage(totalCounts);

        if (ediFile != null) {
            msg += " from " + ediFile.getName();
        }
        msg += " in {}";

        cliLogger.info(msg, sw);
    }

    /**
     * For example, with split mode off, 2 transactions and 5 claims give "Converted 2
     * transaction(s) 5 claim(s)". With split mode off and all counts zero, the result is
     * "Converted 0 transaction(s)". With split mode on and all counts zero, the blank check
     * produces "Converted 0 items".
     */
    private String createLogMessage(RootObjContainer.Counts totalCounts) {
        String msg = "Converted";
        String countMsg = "";
        if (!isSplitMode) {
            countMsg += String.format(" %d transaction(s)", totalCounts.tranCount());
        }
        if (totalCounts.claimCount() > 0) {
            countMsg += String.format(" %d claim(s)", totalCounts.claimCount());
        }
        if (totalCounts.paymentCount() > 0) {
            countMsg += String.format(" %d payment(s)", totalCounts.paymentCount());
        }
        if (totalCounts.providerAdjustmentCount() > 0) {
            countMsg += String.format(" %d provider adjustment(s)", totalCounts.providerAdjustmentCount());
        }
        if (totalCounts.coverageCount() > 0) {
            countMsg += String.format(" %d member(s)", totalCounts.coverageCount());
        }
        if (StringUtils.isBlank(countMsg)) {
            countMsg = " 0 items";
        }
        msg += countMsg;
        return msg;
    }
}
