/*
 * Runs the EDI converter as a picocli command. picocli fills the annotated fields from the
 * arguments. Then call() checks the license, settles the output format and split mode, configures
 * an EdiFileConverter, and picks a CSV schema. It then converts the matching files into an output
 * file, a directory or standard out. main() runs the command with PrintExceptionMessageHandler and
 * records the exit code, exiting the JVM on a nonzero code unless tests suppress it. The static
 * block sets the logging configuration when the class initializes, which happens before main asks
 * for its logger.
 */
package hdi.edi.cli;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.NamedWriter;
import hdi.edi.converter.OutputFormat;
import hdi.edi.parser.TransactionType;
import hdi.license.CliLicenseReader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "ediconvert",
        mixinStandardHelpOptions = true,
        sortOptions = false,
        usageHelpAutoWidth = true,
        versionProvider = CliVersionProvider.class,
        footer = "\nSee https://vendor.example/docs/ediconvert-cli for more details",
        description = "Converts X12 EDI files to JSON or CSV")
public class CliMain implements Callable<Integer> {

    static {
        // Use the CLI-specific logging configuration
        System.setProperty("logback.configurationFile", "logback-cli.xml");
    }

    /**
     * A new reader is made per command instance; call() checks the license before any option takes
     * effect.
     */
    private final CliLicenseReader licenseReader = new CliLicenseReader();

    /**
     * The value may arrive wrapped in quotes or spaces; call() removes them with unquote before
     * making a File.
     */
    @Parameters(index = "0",
            paramLabel = "EDI File or Directory",
            description = "X12 EDI file or a directory (folder) containing X12 EDI files. It can contain '*' and '?' wildcards to match multiple files. " +
                    "Enclose in single quotes on Windows or '\"' on Linux if using wildcards.")
    private String ediFileOrDir;

    /**
     * Left null when not given; unquote keeps null as null.
     */
    @Option(names = {"-p", "--patterns"},
            description = "File name patterns to match in the directory, e.g., '*.edi'. " +
                    "You can specify multiple comma-delimited patterns, e.g., '*837*.edi, *837*.txt'. " +
                    "Defaults to '*' (all files) if 'EDI File or Directory' is a directory. " +
                    "Enclose in single quotes on Windows or '\"' on Linux.")
    private String filePatterns;

    @Option(names = {"-r", "--recurse"},
            description = "Recursively search for matching files in all subdirectories")
    private boolean isRecursive;

    @Option(names = {"-o", "--out"},
            description = "Output file or existing directory where to save output files. The file will be created if it doesn't exist. " +
                    "In the case of a directory, the output file name will be the name of the EDI file + the extension, depending on the output format. " +
                    "If omitted, the converted will output to the console (standard out), " +
                    "which can be used for piping/streaming the output.")
    private File outFile;

    /**
     * main allows case-insensitive enum values, so "CSV" and "csv" both match.
     */
    @Option(names = {"-m", "--mode"},
            description = "Output format. Acceptable values: ${COMPLETION-CANDIDATES}. Defaults to '${DEFAULT-VALUE}'.",
            defaultValue = "json")
    private OutputFormat outputFormat;

    /**
     * This hidden flag replaces --mode in call(). If both this and --csv are given, JSONL wins
     * because it is assigned second.
     */
    @Option(names = {"-l", "--jsonl", "--ndjson"},
            description = "Use JSON lines (NDJSON). Each claim/payment/transaction converted separately, followed by a new line, " +
                    "instead of being enclosed in an array. Use it for large files or for streaming. " +
                    "If not set, the resulting file can contain a large array of claims/payments.",
            hidden = true)
    private boolean isJsonLines;

    /**
     * This hidden flag replaces --mode with CSV in call(), before the split-mode decision reads
     * the format.
     */
    @Option(names = {"-s", "--csv"},
            description = "Convert to CSV format (JSON is the default)",
            hidden = true)
    private boolean isCsv;

    @Option(names = "--format-json",
            description = "Format JSON with indentation and new lines. Ignored for CSV and JSONL.")
    private boolean formatJson;

    @Option(names = "--out-parsing-warnings",
            description = "Write EDI parsing warnings to the output file as 'warning' objects. " +
            "If not set, parsing warnings are written to the log and standard output. " +
                    "See https://vendor.example/docs/ediconvert-api/user-guide/#error-handling for more details.")
    private boolean isSerializeParsingWarnings;

    /**
     * Boxed so that null means "not given" and the converter keeps its own default.
     */
    @Option(names = "--max-warnings",
            description = "Maximum number of parsing warnings per file before stopping and raising an error. " +
                    "Defaults to 100. Set to -1 to suppress raising the 'too many warnings' error; " +
                    "the converter will process the entire file.")
    private Integer maxWarnings;

    /**
     * Null leaves the converter's chunk size unchanged; any given value is passed through without
     * checks here.
     */
    @Option(names = "--chunk-size",
            description = "The number of EDI transactions or claims/payments/member for 837/835/834 that will be parsed and converted at once. " +
                    "This option determines the memory footprint and can be used for fine-tuning. " +
                    "Defaults to 200 when --split-tran is set; otherwise, it defaults to 5 transactions. Higher value improves performance but consumes more memory.")
    private Integer chunkSize;

    /**
     * call() forces this on for CSV and Excel output and off for segment output, whatever the user
     * passed.
     */
    @Option(names = "--split-tran",
            description = "Split large transactions. By default, the converter parses an entire transaction at once. " +
                    "For large transactions, this can be slow. When this option is set, the converter will break up transactions into individual items, " +
                    "such as a claim or a payment. Currently supported for 835 and 837 transactions. " +
                    "This option is set by default for CSV output but not for JSON.")
    private boolean isSplitMode;

    @Option(names = {"-q", "--quiet", "--suppress-progress"},
            description = "Suppress logging file names and conversion progress to the console; " +
                    "use this option when converting to standard out")
    private boolean isSuppressShowProgress = false;

    /**
     * Switches split mode off, but only when the output is not CSV or Excel.
     */
    @Option(names = "--out-segments",
            description = "Convert to the EDI loop and segment tree instead of the list of claims, payments, and other objects. " +
                    "JSON or JSONL only. Can be slow for large transactions.")
    private boolean asSegments = false;

    // Options that apply only to CSV and Excel output
    @ArgGroup(validate = false, heading = "Options for CSV conversion:%n")
    private CsvOptions csvOptions;

    /**
     * picocli leaves the csvOptions field null when no option in this group is given, and call()
     * relies on that to tell whether any CSV option was used.
     */
    static class CsvOptions {
        @Option(names = "--csv-schema-name",
                description = "Name of the 'schema' (configuration) in the CSV config file, such as 'key-fields'. " +
                        "The schema determines the layout of the CSV file. " +
                        "See https://vendor.example/docs/csv/schemas for the list of schemas.")
        private String csvConversionSchemaName;

        @Option(names = {"--csv-config", "--csv-schema-file"},
                description = "Name of the file containing CSV conversion schemas in the 'conf' directory. Defaults to 'conf/csv_conversion.yaml'.")
        private String csvConversionSchemaFileName;

        /**
         * getTransactionTypeFilter checks this value, and only when it is not blank.
         */
        @Option(names = "--tran-type",
                description = "Convert only the files that contain transactions of this type. All other files will be ignored. " +
                        "Acceptable values: 835, 837P, 837I, 837D, 834.")
        private String transactionTypeFilter;

        /**
         * Only matters when no schema name is given and output goes to a file or directory.
         */
        @Option(names = "--single-csv",
                description = "Convert all EDI files into a single CSV file containing the claim-level and the service line-level fields (837/835). " +
                        "If not provided, the converter will convert claim-level and line-level data into separate files. " +
                        "Same as providing '--csv-schema-name=single-file'. Single file is the default for 834.")
        private boolean isSingleCsv;
    }

    @Override
    @SneakyThrows(IOException.class)
    public Integer call() {
        // Runs before any option is read, so no conversion starts without a valid license.
        licenseReader.checkLicense();

        // The legacy flags override --mode. For example, "-m json -s" ends up as CSV.
        if (isCsv) {
            outputFormat = OutputFormat.CSV;
        }
        if (isJsonLines) {
            outputFormat = OutputFormat.JSONL;
        }
        // Runs after the overrides above, so a format set with -s also turns on split mode.
        if (outputFormat.isCsvOrExcel()) {
            isSplitMode = true; // CSV and Excel output always split transactions
        } else if (asSegments) {
            isSplitMode = false; // segment trees are converted per whole transaction
        }

        var converter =
                new EdiFileConverter(outputFormat)
                    .isFormatJson(formatJson)
                    .isSplitMode(isSplitMode)
                    .isShowProgress(!isSuppressShowProgress)
                    .isSerializeParsingIssues(isSerializeParsingWarnings)
                    .asSegments(asSegments);

        // chunk size used by both CSV and JSON
        if (chunkSize != null) {
            converter.chunkSize(chunkSize);
        }

        // Like chunkSize, this is applied only when given; the help text documents -1 as disabling
        // the error.
        if (maxWarnings != null) {
            converter.maxNumberOfIssues(maxWarnings);
        }

        String schemaName = null;
        boolean isSingleCsv = false;
        if (csvOptions != null) { // options specific for CSV conversion
            // Any CSV-group option with JSON or JSONL output is rejected rather than ignored.
            if (!outputFormat.isCsvOrExcel()) {
                throw new CliException("You can specify CSV-specific options, such as --csv-schema-name and --single-csv " +
                        "only when the output format is CSV or Excel. You entered: %s", outputFormat);
            }
            converter.csvConversionSchemaFileName(csvOptions.csvConversionSchemaFileName);
            schemaName = csvOptions.csvConversionSchemaName;
            isSingleCsv = csvOptions.isSingleCsv;
        }

        // stdOut stays null when writing to a file, which tells the converter and the finally
        // block which target is in use.
        NamedWriter stdOut = null;
        if (outFile == null) {
            stdOut = NamedWriter.stdOut();
            // default schema when writing to standard out
            if (schemaName == null) {
                // This default for standard out also overrides --single-csv.
                schemaName = "lines-with-header-repeat-first-row";
            }
        }
        if (schemaName == null) {
            // Worked cases: with no -o, the schema is "lines-with-header-repeat-first-row". With
            // -o and --single-csv it is the same. With -o alone it is "default". An explicit
            // --csv-schema-name always wins.
            schemaName = isSingleCsv ? "lines-with-header-repeat-first-row" : "default";
        }
        // A schema name is set even for JSON output, because it is never left null past this
        // point.
        converter.csvConversionSchemaName(schemaName);
        if (csvOptions != null && StringUtils.isNotBlank(csvOptions.transactionTypeFilter)) {
            converter.transactionTypeFilter(getTransactionTypeFilter(csvOptions.transactionTypeFilter));
        }

        // The path is unquoted here because shells on some platforms pass the quotes through when
        // wildcards are enclosed.
        File ediFileOrDirFile = new File(unquote(ediFileOrDir));
        filePatterns = unquote(filePatterns);

        try {
            converter.convertFiles(ediFileOrDirFile, filePatterns, isRecursive, outFile, stdOut);
        } finally {
            // Flushing in finally ensures buffered output on standard out is written even if
            // conversion throws.
            if (stdOut != null) {
                stdOut.writer().flush();
            }
        }

        // Failures leave call() as exceptions, which picocli hands to
        // PrintExceptionMessageHandler; a normal return always means success.
        return 0;
    }

    /**
     * Strips whitespace first, then any leading or trailing single or double quotes. For example,
     * " '*.edi' " becomes "*.edi".
     */
    private String unquote(String value) {
        value = StringUtils.strip(value);
        value = StringUtils.strip(value, "\"'");
        return value;
    }

    private TransactionType getTransactionTypeFilter(String transactionTypeFilter) {
        // An unknown code gives null, which falls through to the error below, just as a known type
        // without CSV support does.
        var tranType = TransactionType.fromEdiCode(transactionTypeFilter);
        if (tranType != null && tranType.isCsvSupported()) {
            return tranType;
        }
        throw new CliException("You can only specify %s as the values for the '--tran-type' option. You entered: %s ",
                TransactionType.getListOfCsvSupportedEdiCodes(), transactionTypeFilter);
    }

    /**
     * Tests set this so that main returns instead of ending the JVM.
     */
    static boolean isSuppressExitForTesting;

    /**
     * Keeps the last exit code so tests can read it after main returns.
     */
    static int lastExitCode;

    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger(CliMain.class);
        log.debug("** Starting EDI converter with the following command line parameters:\n {}", Arrays.asList(args));

        // execute returns the exit code instead of throwing; exceptions from call() go to the
        // handler.
        var exitCode = new CommandLine(new CliMain())
                .setExecutionExceptionHandler(new PrintExceptionMessageHandler())
                .setCaseInsensitiveEnumValuesAllowed(true)
                .execute(args);
        lastExitCode = exitCode;

        // On exit code 0 the method just returns and the JVM ends normally.
        if (exitCode != 0 && !isSuppressExitForTesting) {
            System.exit(exitCode);
        }
    }
}
