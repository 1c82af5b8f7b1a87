/*
 * The two levels a parsing issue can carry; ParsingIssue defaults to WARNING.
 */
package hdi.edi.parser;

public enum ParsingIssueSeverity {
  ERROR,
  WARNING
}
