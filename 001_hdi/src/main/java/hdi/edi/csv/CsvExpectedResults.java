/*
 * Expected column and row counts for payment and professional claim conversions across the "Main",
 * "Lines" and single-file outputs.
 */
package hdi.edi.csv;

public interface CsvExpectedResults {
    int EXPECTED_COLUMNS_FOR_PAYMENT_LINES = 72;
    int EXPECTED_ROWS_FOR_PAYMENT_LINES = 8;
    int EXPECTED_COLUMNS_FOR_PAYMENT_MAIN = 139;
    int EXPECTED_COLUMNS_FOR_PAYMENT_SINGLE = 208;
    int EXPECTED_COLUMNS_FOR_PROF_MAIN = 232;
    int EXPECTED_COLUMNS_FOR_PROF_LINES = 123;
    int EXPECTED_COLUMNS_FOR_PROF_SINGLE = 353;
}
