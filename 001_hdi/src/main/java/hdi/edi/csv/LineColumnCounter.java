/*
 * Reads the input line by line and counts each line's columns by plain delimiter matching, so a
 * delimiter inside quoted text is counted too. The results go into a Counts record, which can
 * check whether all lines agree and report the first line's width.
 */
package hdi.edi.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Counts the lines of an input and the columns of each line.
 */
@Slf4j
@Accessors(fluent = true)
public class LineColumnCounter {
    /**
     * Any string may be the delimiter; a comma is the default.
     */
    @Setter
    private String delim = ",";

    /**
     * Checked IO exceptions from opening or reading are rethrown unchecked through SneakyThrows;
     * the reader is closed after counting.
     */
    @SneakyThrows
    public Counts count(File inputFile) {
        try (FileReader fileReader = new FileReader(inputFile);
                BufferedReader bufFileReader = new BufferedReader(fileReader);) {
            return count(bufFileReader, inputFile.getName());
        }
    }

    public Counts count(String s) {
        return count(new BufferedReader(new StringReader(s)), "String input");
    }

    /**
     * Reads until end of input without closing the reader; line numbers start at 0.
     */
    @SneakyThrows
    public Counts count(BufferedReader reader, String name) {
        String inputLine;
        int lineCounter = 0;

        List<ColCount> colCounts = new ArrayList<>();

        while ((inputLine = reader.readLine()) != null) {
            // Columns are delimiter matches plus one, so an empty line counts as one column and
            // a,b,c as three.
            int numberOfColumns = StringUtils.countMatches(inputLine, delim) + 1;
            colCounts.add(new ColCount(lineCounter, numberOfColumns));

            lineCounter++;
        }

        log.debug("Finished counting lines in the file {}. Number of lines: {}", name, lineCounter);

        return new Counts(lineCounter, colCounts);
    }

    public static record Counts(int lineCount, List<ColCount> colCounts) {
        /**
         * Returns true when the smallest and largest column counts differ, and then prints both
         * and every line's count to standard error. With no lines both stay at -1, which counts as
         * equal.
         */
        public boolean isColCountDifferent() {
            int minNumberOfCols = -1;
            int maxNumberOfCols = -1;

            for (ColCount colCount : colCounts) {
                if ((colCount.columnCount < minNumberOfCols) || (minNumberOfCols < 0)) {
                    minNumberOfCols = colCount.columnCount;
                }

                if (colCount.columnCount > maxNumberOfCols) {
                    maxNumberOfCols = colCount.columnCount;
                }
            }

            final boolean isFailed = minNumberOfCols != maxNumberOfCols;
            if (isFailed) {
                System.err.println("Different column counts encountered. Min: " + minNumberOfCols + " Max: "
                        + maxNumberOfCols);
                for (ColCount colCount : colCounts) {
                    System.err.println(colCount);
                }
            }

            return isFailed;
        }

        /**
         * Reports the first line's column count and throws when there are no lines.
         */
        public int colCount() {
            if (colCounts.isEmpty()) {
                throw new IllegalStateException("The file is blank");
            }

            return colCounts.get(0).columnCount;
        }
    }

    public static record ColCount(int lineNumber, int columnCount) {
    }
}
