package hdi.model;

/**
 * Kind of a top-level output object, written into its "objectType" field.
 */
public enum ObjectType {
	CLAIM,
	PAYMENT,
	PROVIDER_ADJUSTMENT,
	CLAIM_STATUS,
	RECEIVER_STATUS,
	PROVIDER_STATUS,
	/**
	 * The constant name is the written value, so renaming one changes the output.
	 */
	ERROR,
	WARNING
}
