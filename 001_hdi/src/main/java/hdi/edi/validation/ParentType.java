/*
 * Kinds of enclosing record a validated party can belong to.
 */
package hdi.edi.validation;

public enum ParentType {
  TRANSACTION,
  CLAIM,
  LINE,
  OTHER_SUBSCRIBER,
}
