/*
 * An unchecked exception that carries an integer code next to its message and can wrap a cause;
 * the code is read back through getCode.
 */
package LordaLin;

/**
 * An unchecked error with a numeric code, thrown by the stream, tree and process classes.
 */
public class ProcessException extends RuntimeException {
	private final int code;

	public ProcessException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ProcessException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	/** @return the error code */
	public int getCode() {
		return code;
	}
}
