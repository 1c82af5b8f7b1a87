/*
 * Coarse groupings that DataType assigns to each of its constants.
 */
package hdi.edi.parser;

public enum DataTypeCategory {
  DATE_OR_TIME_OR_PERIOD, NUM_DECIMAL, COMPLEX, STRING, OTHER
}
