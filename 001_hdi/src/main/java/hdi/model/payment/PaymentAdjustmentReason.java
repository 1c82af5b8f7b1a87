/*
 * An enum with no constants declared, so it has no values.
 */
package hdi.model.payment;

public enum PaymentAdjustmentReason {
}
