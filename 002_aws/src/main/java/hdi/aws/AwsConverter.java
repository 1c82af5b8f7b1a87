/*
 * Converts EDI files stored in S3 into another format (JSON by default) and writes the results
 * back to S3. convertFiles checks the license and merges the single inKey and the inOutKeys list
 * into one ordered set. It then resolves the buckets, output format, CSV schema and warning output
 * from the request, falling back to environment variables and then to defaults. One
 * EdiFileConverter built from those settings is reused for every key. Each object is downloaded
 * into a per-call temp directory, converted into a second temp directory, uploaded, and recorded
 * as a ConvertedFileStatus in request order.
 */
package hdi.aws;

import hdi.edi.converter.EdiFileConverter;
import hdi.edi.converter.OutputFormat;
import hdi.license.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

@Slf4j
public class AwsConverter {

    public static final String OUTPUT_FORMAT_ENV_VAR = "OUT_FORMAT";
    public static final String OUTPUT_BUCKET_ENV_VAR = "OUT_BUCKET";
    public static final String INPUT_BUCKET_ENV_VAR = "IN_BUCKET";
    public static final String SCHEMA_NAME_ENV_VAR = "CSV_SCHEMA_NAME";
    public static final String WARNINGS_IN_RESPONSE_ENV_VAR = "OUTPUT_WARNINGS";

    static final S3EdiClient s3Client = new S3EdiClient();
    static final LicenseChecker licenseChecker = new LicenseChecker();

    @SneakyThrows
    public List<ConvertedFileStatus> convertFiles(ConversionRequest conversionRequest) {
        log.info("Processing conversion request: {}", conversionRequest);
        licenseChecker.checkLicenseFromEnvVars();

        // A request that leaves isSplitMode null runs in split mode.
        Boolean isSplitMode = conversionRequest.isSplitMode;
        if (isSplitMode == null) {
            isSplitMode = true;
        }

        // The request is rejected only when it has neither a non-blank inKey nor any inOutKeys
        // entry; either one alone is enough.
        if (StringUtils.isBlank(conversionRequest.inKey) && (conversionRequest.inOutKeys == null || conversionRequest.inOutKeys.isEmpty())) {
            throw new AwsConverterException("You must provide inKey or inOutKeys array");
        }

        List<ConversionRequest.InOutKey> inOutKeyList = conversionRequest.inOutKeys;

        if (inOutKeyList == null || inOutKeyList.isEmpty()) {
            inOutKeyList = new ArrayList<>();
        }
        // When inOutKeys is non-empty, this appends to the request's own list, so the single inKey
        // pair is converted after the listed pairs.
        if (StringUtils.isNotBlank(conversionRequest.inKey)) {
            inOutKeyList.add(new ConversionRequest.InOutKey(conversionRequest.inKey, conversionRequest.outKey));
        }
        // drop duplicate keys while keeping the request order
        Set<ConversionRequest.InOutKey> inOutKeys = new LinkedHashSet<>(inOutKeyList);
        // A blank request value is not replaced by the environment variable, because getValOrEnv
        // falls back only on null, so a blank value fails the required check.
        String inBucketName = getRequiredValOrEnv("inBucket", conversionRequest.inBucket, AwsConverter.INPUT_BUCKET_ENV_VAR);
        String outBucketName = getRequiredValOrEnv("outBucket", conversionRequest.outBucket, AwsConverter.OUTPUT_BUCKET_ENV_VAR);
        // JSON stays the output format when the resolved value from the request or OUT_FORMAT is
        // null or blank.
        OutputFormat outFormat = OutputFormat.JSON;
        String outFormatStr = getValOrEnv(conversionRequest.outFormat, AwsConverter.OUTPUT_FORMAT_ENV_VAR);
        if (StringUtils.isNotBlank(outFormatStr)) {
            outFormat = OutputFormat.fromString(outFormatStr);
            // fromString signals an unknown name with null, which becomes a request error before
            // any file is downloaded.
            if (outFormat == null) {
                throw new AwsConverterException("Invalid output format: %s. Must be one of 'JSON', 'JSONL', 'CSV', 'Excel'", outFormatStr);
            }
        }
        StopWatch sw = StopWatch.createStarted();
        String schemaName = getValOrEnv(conversionRequest.csvSchemaName, AwsConverter.SCHEMA_NAME_ENV_VAR);
        if (StringUtils.isBlank(schemaName)) {
            schemaName = "lines-with-header-repeat-first-row";
        }
        // Inputs and outputs go to separate fresh directories, so an output file whose name
        // matches its input cannot overwrite the downloaded input.
        File tempDir = Files.createTempDirectory("edi-in-").toFile();
        File outTempDir = Files.createTempDirectory("edi-out-").toFile();
        EdiFileConverter converter = new EdiFileConverter(outFormat)
                .isSplitMode(isSplitMode);
        if (StringUtils.isBlank(schemaName)) {
            schemaName = "lines-with-header-repeat-first-row";
        }
        converter.csvConversionSchemaName(schemaName);
        boolean isWarningsInResponse = false;
        // OUTPUT_WARNINGS sets the default and a non-null warningsInOutput in the request
        // overrides it; Boolean.parseBoolean yields true only for "true" in any letter case, so
        // any other text means false.
        String warningInResponseEnv = System.getenv(WARNINGS_IN_RESPONSE_ENV_VAR);
        if (StringUtils.isNotBlank(warningInResponseEnv)) {
            isWarningsInResponse = Boolean.parseBoolean(warningInResponseEnv);
        }
        if (conversionRequest.warningsInOutput != null) {
            isWarningsInResponse = conversionRequest.warningsInOutput;
        }
        converter.isSerializeParsingIssues(isWarningsInResponse);
        List<ConvertedFileStatus> convertedFileStatuses = new ArrayList<>();
        for (ConversionRequest.InOutKey inOutKey : inOutKeys) {
            String inKey = inOutKey.inKey();
            log.info("Converting {}/{} to {}; Output format: {} Split mode: {} Include warnings: {}",
                    inBucketName, inKey, outBucketName, outFormat, isSplitMode, isWarningsInResponse);
            // For inKey "orders/a.edi", prefix is "orders/" and inFileName is "a.edi"; the prefix
            // is reused for the default output key.
            String prefix = FilenameUtils.getPath(inKey);
            String inFileName = FilenameUtils.getName(inKey);
            File ediFile = new File(tempDir, inFileName);
            s3Client.downloadFile(inBucketName, inKey, ediFile.getAbsolutePath());
            String outFileName = outFormat.replaceFilenameExtension(inFileName);
            File outFile = new File(outTempDir, outFileName);
            converter.convertFiles(ediFile, null, false, outFile, null);
            String outKey = inOutKey.outKey();
            // Without an explicit output key, the output goes under the same path in the output
            // bucket, e.g. "orders/" followed by the renamed file.
            if (StringUtils.isBlank(outKey)) {
                outKey = prefix + outFileName;
            }
            s3Client.uploadFile(outFile, outBucketName, outKey, null);
            convertedFileStatuses.add(new ConvertedFileStatus(inBucketName, inKey, outBucketName, outKey, outFormat));
            // Cleaning up after each file keeps disk use from growing with the key list; an
            // exception earlier in this iteration propagates and skips both this cleanup and the
            // directory cleanup below.
            FileUtils.deleteQuietly(ediFile);
            FileUtils.deleteQuietly(outFile);
        }
        log.info("Converted {} files in {}", inOutKeys.size(), sw);
        FileUtils.deleteQuietly(tempDir);
        FileUtils.deleteQuietly(outTempDir);
        return convertedFileStatuses;
    }

    /**
     * Falls back to the environment only when val is null; an empty or blank value is returned
     * unchanged.
     */
    private String getValOrEnv(String val, String envVar) {
        if (val == null) {
            val = System.getenv(envVar);
        }
        return val;
    }

    /**
     * Throws a message that names both the request field and the environment variable when the
     * resolved value is blank.
     */
    private String getRequiredValOrEnv(String name, String valParam, String envVar) {

        String val = getValOrEnv(valParam, envVar);

        if (StringUtils.isBlank(val))
            throw new AwsConverterException("You must provide " + name + " or set " + envVar + " environment variable");
        return val;
    }

    /**
     * Reads Implementation-Version from the package's jar manifest and reports "unknown" when it
     * is absent or blank.
     */
    private String getVersion() {
        String version = getClass().getPackage().getImplementationVersion();
        if (StringUtils.isBlank(version)) {
            version = "unknown";
        }
        return version;
    }

}
