/*
 * Shared SLF4J loggers looked up by fixed names, so logging configuration can route EDI, EDI
 * parsing issues and feedback output separately.
 */
package hdi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggers {

	public static final Logger ediLogger = LoggerFactory.getLogger("hdi.edi.EdiLogger");
	
	/**
	 * Logger for EDI parsing issues
	 */
	public static final Logger ediParsingIssuesLogger = LoggerFactory.getLogger("hdi.edi.IssuesLogger");
	
	public static final Logger feedbackLogger = LoggerFactory.getLogger("FeedbackLogger");

}
