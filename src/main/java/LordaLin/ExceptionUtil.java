/*
 * Gives a non-null text for any throwable, falling back to its fully qualified class name.
 */
package LordaLin;

/**
 * Exception helpers.
 */
public class ExceptionUtil {
	/** The message of e, or its class name when it has none. */
	public static String getMessage(Throwable e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
	}
}
