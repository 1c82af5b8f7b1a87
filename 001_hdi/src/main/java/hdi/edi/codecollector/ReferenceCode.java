package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;

/**
 * Note - once again - to be very clear -  ReferenceCode DOES NOT hold actual "CodeEntity" - ReferenceCodeCache does that
 * ReferenceCode is just a handle (bundle of parts) - to minimize impact on EDI files processing
 */
public interface ReferenceCode {
	/**
	 * Given source code item - set all needed properties on it
	 * @param codeEntity
	 */
	void updateCodeEntity(CodeEntity codeEntity);

	/**
	 * Turns the reference code into runtime CodeEntity
	 * @return CodeEntity
	 */
	CodeEntity createCodeEntity();
}
