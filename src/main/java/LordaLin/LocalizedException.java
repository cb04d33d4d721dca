/*
 * create fills the pattern through StringUtil.format before constructing, so the stored message is
 * already final text; the source becomes the error code.
 */
package LordaLin;

/**
 * A ConnectorException whose message is a pattern with {0}, {1}, ... filled in from arguments.
 */
public class LocalizedException extends ConnectorException {
	public LocalizedException(String source, String message) {
		super(source, message);
	}

	public static LocalizedException create(String source, String pattern, Object... args) {
		return new LocalizedException(source, StringUtil.format(pattern, args));
	}
}
