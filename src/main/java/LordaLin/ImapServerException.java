/*
 * Unlike ImapException, this is not a ConnectorException: it extends Exception directly and
 * carries an int code instead of a source string.
 */
package LordaLin;

/**
 * An error reported by a mail server or decoder with a numeric code, e.g. 282 when a message has
 * no parts to split.
 */
public class ImapServerException extends Exception {
	private final int code;

	public ImapServerException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ImapServerException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
