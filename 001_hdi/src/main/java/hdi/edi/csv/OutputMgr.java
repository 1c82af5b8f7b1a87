/*
 * Contract for emitting rows grouped under a path string, then closing the output.
 */
package hdi.edi.csv;

import java.io.IOException;
import java.util.List;

public interface OutputMgr {
    void writeRow(String path, List<Object> row);
    void writeRows(String path, List<List<Object>> rows);
    void close() throws IOException;
}
