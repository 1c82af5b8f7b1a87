/*
 * Changes a Logback logger's level at runtime, picking the logger named after the given class's
 * fully qualified name.
 */
package hdi.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import lombok.experimental.UtilityClass;

import org.slf4j.LoggerFactory;

/**
 * Tools for adjusting Logback logger levels
 */
@UtilityClass
public class LoggingUtils {

	public static void setDebugLoggingLevel(Class<?> clazz) {
		setLoggingLevel(clazz, Level.DEBUG);
	}

	public static void setLoggingLevel(Class<?> clazz, Level level) {
		// The cast assumes Logback backs SLF4J; any other binding throws ClassCastException here.
		var context = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger logger = context.getLogger(clazz.getName());
		if (logger != null) {
			logger.setLevel(level);
		}
	}
	
}
