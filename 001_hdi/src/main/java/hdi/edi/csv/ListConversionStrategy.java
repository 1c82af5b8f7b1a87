/*
 * Layout choices for a list's items; JsonToCsvConverter treats every value but ROWS as columns.
 */
package hdi.edi.csv;

public enum ListConversionStrategy {
    COLUMNS, CONCAT_COLUMNS, ROWS
}
