/*
 * Reads CSV text from a file or a string and turns its columns into rows for display. The first
 * line gives the column names. Each later line adds its fields to the matching column's value
 * list, split on plain commas. Each column then renders as "name: v1,v2,...", either printed to
 * standard error through a name filter or joined into one string.
 */
package hdi.edi.csv;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.splitPreserveAllTokens;

import hdi.util.GlobUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

public class CsvTransposer {

    private final List<Column> columns = new ArrayList<>();

    public CsvTransposer(File csvFile) {
        transposeFromFile(csvFile);
    }

    public CsvTransposer(String csvStr) {
        transposeFromReader(new StringReader(csvStr));
    }

    @SneakyThrows
    private void transposeFromFile(File csvFile) {
        try (FileReader reader = new FileReader(csvFile)) {
            transposeFromReader(reader);
        }
    }

    @SneakyThrows
    private void transposeFromReader(Reader csvReader) {
        try (BufferedReader reader = new BufferedReader(csvReader)) {
            String headerLine = reader.readLine();
            if (headerLine != null) {
                // String.split drops trailing empty headers, while data lines keep empty fields.
                // For example, header "a,b," gives two columns, and for row "1,,3" only "1" and ""
                // are kept.
                String[] headers = headerLine.split(",");
                for (int i = 0; i < headers.length; i++) {
                    Column column = new Column();
                    column.name(headers[i]);
                    column.index(i);
                    columns.add(column);
                }
            }

            String line;
            while ((line = reader.readLine()) != null) {
                String[] values = splitPreserveAllTokens(line, ",");
                // Fields past the last column are ignored. A short line adds nothing to the later
                // columns, so value lists can differ in length.
                for (int i = 0; i < values.length && i < columns.size(); i++) {
                    columns.get(i).values().add(values[i]);
                }
            }
        }
    }

    /**
     * A blank filter prints every column. Otherwise a column prints when its name matches one of
     * the comma-separated glob patterns.
     */
    public void print(String columnsToInclude) {
        Set<String> includedColumns = CsvUtils.stringListToSet(columnsToInclude);
        for (Column column : columns) {
            if (isBlank(columnsToInclude) || GlobUtils.matchesOneOfPatterns(column.name, includedColumns)) {
                System.err.println(column.toColumnLine());
            }
        }
    }

    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        for (Column column : columns) {
            sb.append(column.toColumnLine());
            sb.append("\n");
        }
        return sb.toString();
    }

    public static String transposeString(String csvStr) {
        return new CsvTransposer(csvStr).toFormattedString();
    }

    @Data
    @Accessors(fluent = true, chain = true)
    public static class Column {
        private String name;
        private int index;
        private List<String> values = new ArrayList<>();

        /**
         * Null values are shown as empty text between the commas.
         */
        public String toColumnLine() {
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append(": ");
            int i = 0;
            for (String value : values) {
                if (i > 0) {
                    sb.append(",");
                }
                if (value == null) {
                    value = "";
                }
                sb.append(value);
                i++;
            }
            return sb.toString();
        }

    }

}
