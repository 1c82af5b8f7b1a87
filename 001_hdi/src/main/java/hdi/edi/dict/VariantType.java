/*
 * Variant tags on @Prop that select which fields apply to a request or output format. Each
 * constant may map to a default transaction type, and isOnlyMatched decides whether a field tagged
 * NONE still matches in DictMgr.matchesVariant.
 */
package hdi.edi.dict;

import hdi.edi.parser.TransactionType;

public enum VariantType {
	//request type variants
	MEMBER,
	PROVIDER,
	SUBSCRIBER,
	PATIENT,
	PERSON_WITH_DEMOGRAPHIC,
	OTHER_SUBSCRIBER,

	//object mapper variants
	CSV,
	JSON,

	//PROF/INST variants
	INST_DIAGNOSIS,

	CODE_DATE,
	CODE_AMOUNT,

	NONE,
	ALL;

	/**
	 * Variants without a case, such as OTHER_SUBSCRIBER, CSV, JSON, NONE and ALL, return null.
	 */
	public TransactionType defaultTransactionType() {
		TransactionType result = null;
		switch (this) {
			case MEMBER:
				result = TransactionType.MEMBER_COVERAGE;
				break;
			case PATIENT:
			case PROVIDER:
			case SUBSCRIBER:
			case PERSON_WITH_DEMOGRAPHIC:
				result = TransactionType.PROF;
				break;
			case INST_DIAGNOSIS:
			case CODE_AMOUNT:
			case CODE_DATE:
				result = TransactionType.INST;
				break;
		}
		return result;
	}

	public boolean isOnlyMatched() {
		boolean result = false;
		switch (this) {
			case PERSON_WITH_DEMOGRAPHIC:
			case PROVIDER:
			case INST_DIAGNOSIS:
			case CODE_DATE:
			case CODE_AMOUNT:
				result = true;
				break;
		}
		return result;
	}
}
