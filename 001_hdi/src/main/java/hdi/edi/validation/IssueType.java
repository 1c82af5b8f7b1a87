/*
 * Categories of problem recorded on each validation issue.
 */
package hdi.edi.validation;

public enum IssueType {
  REQUIRED,
  NOT_ALLOWED,
  FORMAT,
  REQUIRED_CODE,
  NUMBER_OF_ITEMS,
}
