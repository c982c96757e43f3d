/*
 * Builds one log line from a message, a recommendation and, in some overloads, details or an
 * exception message, and writes it at error or warn level to the given log4j logger.
 */
package com.ec.ecdm.is.advancedexcel.utils;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SolutionLogger {
	public static void error(Logger log, String errorMessage, String details, String recommendation){
		log.error(errorMessage + " - Recommendation: " + recommendation +". Error Details: " + details);
	}
	public static void error(Logger log, String errorMessage, String recommendation){
		log.error(errorMessage + " - Recommendation: " + recommendation);
	}
	public static void error(Logger log, String errorMessage, String details, String recommendation, SQLException e){
		// When an exception is present, only its message is logged, not the stack trace, and a
		// null message prints as `null`.
		log.error(errorMessage + " - Recommendation: " + recommendation +". Error Details: " + details + " - Exception: " + e.getMessage());
	}
	/**
	 * A call passing a `SQLException` as the fourth argument resolves here, not to the
	 * five-argument overload, so the exception message fills the details slot.
	 */
	public static void error(Logger log, String errorMessage, String recommendation, Throwable e){
		log.error(errorMessage + " - Recommendation: " + recommendation +". Error Details: " + e.getMessage());
	}
	public static void warn(Logger log, String warningMessage, String recommendation){
		log.warn(warningMessage + " - Recommendation: " + recommendation);
	}
	public static void warn(Logger log, String warningMessage, String details, String recommendation){
		// Warnings put details after the recommendation with ` - Details: `, while error lines use
		// `. Error Details: `.
		log.warn(warningMessage + " - Recommendation: " + recommendation + " - Details: " + details);
	}
}
