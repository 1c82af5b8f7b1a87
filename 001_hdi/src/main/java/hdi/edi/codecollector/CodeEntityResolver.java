package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;

/**
 * Implementations derive a primary type from each code's subtype.
 */
public interface CodeEntityResolver {

	/**
	 * Goes over collection of Code Entities and sets the primary type - based on subType of each code
	 */
	void resolve(CodeEntityHolder codeEntityHolder);

	/**
	 * Set primary type on individual codeEntity
	 */
	void resolve(CodeEntity codeEntity);
}
