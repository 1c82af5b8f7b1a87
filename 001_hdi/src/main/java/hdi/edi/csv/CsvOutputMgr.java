/*
 * Writes rows as delimited text, with one writer per list name. The writers come from in-memory
 * buffers, from writers the caller passes in, or from files derived from a main output path. The
 * factories fill the writers map. writeRow and writeRows look up the list's writer, render each
 * value, quote it where needed and join the row with the schema separator. A per-list row count
 * decides whether a line separator comes before the next row, so rows are separated and no
 * trailing newline is written. Only file-backed managers close their writers.
 */
package hdi.edi.csv;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.join;

import hdi.edi.converter.NamedWriter;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@Accessors(fluent = true)
@Getter
public class CsvOutputMgr implements Closeable, OutputMgr {
    /**
     * Keyed by list name in insertion order, so getStringOutputs returns the outputs in the order
     * the factory registered them.
     */
    private final Map<String, Writer> writers = new LinkedHashMap<>();
    /**
     * Holds the rows written so far per list. write reads it before the caller increments it, so
     * the first row of each list gets no leading separator.
     */
    private final Map<String, Integer> lineCounts = new LinkedHashMap<>();
    /**
     * Filled only by createForFiles and holds the file behind each list's writer.
     */
    private final Map<String, File> files = new LinkedHashMap<>();
    private final ConversionSchema schema;
    private final DecimalFormat decimalFormat;

    /**
     * Set true only by createForFiles, so string writers and caller-supplied writers are left open
     * by close().
     */
    private boolean isWritersCloseable = false;

    private CsvOutputMgr(ConversionSchema schema) {
        this.schema = schema;
        this.decimalFormat = new DecimalFormat("000.00");
        this.decimalFormat.setMinimumFractionDigits(2);
        this.decimalFormat.setMaximumFractionDigits(2);
        this.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        this.decimalFormat.setDecimalSeparatorAlwaysShown(false);
    }

    /**
     * Gives every output list of the schema its own StringWriter, whose contents getStringOutputs
     * reads back later.
     */
    public static CsvOutputMgr createForStrings(ConversionSchema schema) {
        List<String> listNames = schema.getListNamesForOutput();
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);
        for (String listName : listNames) {
            Writer writer = new StringWriter();
            outputMgr.writers.put(listName, writer);
        }
        return outputMgr;
    }

    /**
     * Registers the writer under the schema's first output list name. Rows for any other list are
     * logged and dropped, and an empty list-name list fails at get(0).
     */
    public static CsvOutputMgr createForFirstWriter(ConversionSchema schema, Writer writer) {
        return createForWriters(schema, List.of(new NamedWriter(schema.getListNamesForOutput().get(0), writer)));
    }

    /**
     * A repeated name keeps the last writer given. Lists without an entry get no writer, so their
     * rows are only logged as warnings.
     */
    public static CsvOutputMgr createForWriters(ConversionSchema schema, List<NamedWriter> listNamedWriters) {
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);
        for (NamedWriter listNameAndWriter : listNamedWriters) {
            outputMgr.writers.put(listNameAndWriter.name(), listNameAndWriter.writer());
        }
        return outputMgr;
    }

    @SneakyThrows
    public static CsvOutputMgr createForFiles(ConversionSchema schema, File mainOutputFile) {
        List<String> listNames = schema.getListNamesForOutput();
        CsvOutputMgr outputMgr = new CsvOutputMgr(schema);
        outputMgr.isWritersCloseable = true;

        for (String listName : listNames) {
            File file = mainOutputFile;
            String fileSuffix = null;
            // Every list other than "Main" gets the default suffix "-" plus its name. A fileSuffix
            // in the list schema replaces it, even for Main.
            if (!"Main".equals(listName)) {
                fileSuffix = "-" + listName;
            }

            ListConversionSchema listSchema = schema.getListSchema(listName);
            if (listSchema != null && listSchema.fileSuffix() != null) {
                fileSuffix = listSchema.fileSuffix();
            }

            // A separate file is made only when the schema has more than one output list. With a
            // single list, that list writes to mainOutputFile whatever its suffix.
            if (fileSuffix != null && listNames.size() > 1) {
                file = createFileForList(mainOutputFile, fileSuffix);
            }

            // Parent directories are created first. CREATE with TRUNCATE_EXISTING makes a new file
            // or empties an existing one.
            FileUtils.forceMkdirParent(file);
            BufferedWriter writer = Files.newBufferedWriter(file.toPath(), CREATE, TRUNCATE_EXISTING);
            outputMgr.writers.put(listName, writer);
            outputMgr.files.put(listName, file);
        }
        return outputMgr;
    }

    /**
     * Puts the suffix between the base name and the extension, in the main file's directory. For
     * example, /out/claims.csv with "-Lines" gives /out/claims-Lines.csv, and /out/claims gives
     * /out/claims-Lines.
     */
    private static File createFileForList(File mainFile, String fileSuffix) {
        String baseName = FilenameUtils.getBaseName(mainFile.getAbsolutePath());
        String ext = FilenameUtils.getExtension(mainFile.getAbsolutePath());
        String newFileName = baseName + fileSuffix;
        if (isNotBlank(ext)) {
            newFileName += "." + ext;
        }
        File parent = mainFile.getParentFile();
        return new File(parent, newFileName);
    }

    /**
     * Throws on the first writer that is not a StringWriter, so it suits managers whose writers
     * are all string writers.
     */
    public List<String> getStringOutputs() {
        List<String> strings = new ArrayList<>();
        for (Writer writer : writers.values()) {
            if (writer instanceof StringWriter stringWriter) {
                StringBuffer buffer = stringWriter.getBuffer();
                strings.add(buffer.toString());
            } else {
                throw new IllegalStateException("Output was not initialized with string writers");
            }
        }
        return strings;
    }

    @Override
    public void writeRow(String listName, List<Object> row) {
        Writer writer = getWriter(listName);
        if (writer != null) {
            write(listName, writer, row);
            incrementCount(listName);
        }
    }

    private void incrementCount(String listName) {
        lineCounts.put(listName, lineCounts.getOrDefault(listName, 0) + 1);
    }

    @Override
    public void writeRows(String listName, List<List<Object>> rows) {
        Writer writer = getWriter(listName);
        if (writer != null) {
            for (List<Object> row : rows) {
                write(listName, writer, row);
                incrementCount(listName);
            }
        }
    }

    private Writer getWriter(String name) {
        Writer writer = writers.get(name);
        if (writer == null) {
            log.warn("Writer for the list {} is null", name);
        }
        return writer;
    }

    @SneakyThrows
    private void write(String listName, Writer writer, List<Object> row) {
        List<String> stringRow = convertToStrings(row);
        String s = join(stringRow, schema.separator());
        // A count of zero means this is the list's first row, so nothing is prepended; later rows
        // begin with the platform line separator.
        Integer count = lineCounts.getOrDefault(listName, 0);
        if (count > 0) {
            writer.write(System.lineSeparator());
        }
        writer.write(s);
    }

    @Override
    public void close() throws IOException {
        if (isWritersCloseable) {
            for (Writer writer : writers.values()) {
                writer.close();
            }
        }
    }

    private List<String> convertToStrings(List<Object> row) {
        List<String> strings = new ArrayList<>();
        for (Object val : row) {
            strings.add(convertValue(val));
        }
        return strings;
    }

    /**
     * Null becomes the schema's null value. A BigDecimal uses toPlainString, so 1E+3 is written as
     * 1000. Everything else uses toString, and each result then goes through quoting.
     */
    private String convertValue(Object val) {
        String stringVal;
        if (val == null) {
            stringVal = schema.nullValue();
        } else if (val instanceof BigDecimal number) {
            stringVal = number.toPlainString();
        } else {
            stringVal = val.toString();
        }

        return escapeAndQuote(stringVal);
    }

    private String escapeAndQuote(String val) {
        // The match ignores case. A hit wraps the value in quotes and doubles inner quotes: a"b
        // becomes "a""b".
        if (StringUtils.containsAnyIgnoreCase(val, schema.separator(), "\n", "\"")) {
            val = '"' + val.replace("\"", "\"\"") + '"';
        }
        return val;
    }

}
