package LordaLin;

/**
 * The kinds of problem a query reports in its errors.
 */
public enum ErrorCode {
	/** A filter the service applies only partly or not at all; the caller applies it to the results itself. */
	UNSUPPORTED_FILTER
}
