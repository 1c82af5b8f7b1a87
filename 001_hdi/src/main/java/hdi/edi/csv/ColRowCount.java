/*
 * Immutable pair of column and row counts, stored as ints.
 */
package hdi.edi.csv;

public record ColRowCount(int colCount, int rowCount) {

}
