package hdi.edi.converter;

import hdi.edi.parser.EdiParsingResults;
import hdi.model.RootObjContainer;

/**
 * Root entity container paired with the parsing results it was built from
 *
 * @param rootEntityContainer
 * @param ediParsingResults
 */
record ClaimPaymentParsingState (
		RootObjContainer rootEntityContainer,
		EdiParsingResults ediParsingResults
) {
	public boolean isDone() {
		// Completion depends only on the parsing results; the root container is not checked.
		return ediParsingResults.isDone();
	}
}
