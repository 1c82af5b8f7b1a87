package hdi.edi.codecollector;

import hdi.edi.qualifier.EdiQualifier;

/**
 * Basic functional interface to pull ReferenceCode (as generator) out of CachedCodeEntlHolder
 */
@FunctionalInterface
public interface CodeEntByCode {
	/**
	 * Main method to retrieve ReferenceCode by qualifier/code pair
	 * @param qualifier
	 * @param code
	 * @return
	 */
	ReferenceCode get(EdiQualifier qualifier, String  code);

	/**
	 * Lookup by code alone passes a null qualifier, so implementations must accept a null
	 * qualifier.
	 */
	default ReferenceCode get(String  code) {
			return get(null, code);
	}

}
