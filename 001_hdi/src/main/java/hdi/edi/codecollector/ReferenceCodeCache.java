package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;

import java.util.Collection;

public interface ReferenceCodeCache extends CodeEntByCode {
	/**
	 * Creates the code entity for a given primary code - or null if the code is not known
	 * @param primaryCode
	 * @return
	 */
	default CodeEntity getCodeEntity(String  primaryCode) {
		// Looks up with a null qualifier, so the code alone must identify the entry.
		ReferenceCode cacheItem = get(primaryCode);
		if (cacheItem != null) {
			return cacheItem.createCodeEntity();
		}
		return null;
	}

	/**
	 * Not supported by default - caches that can list all their codes must override this
	 * @return
	 */
	default Collection<CodeEntity> getAll() {
		// Calling this on a cache that does not override it fails at run time.
		throw new IllegalStateException("Must be implemented");
	}

	PrimaryCodeType codeType();
}
