package LordaLin;

/**
 * A failed protocol step: a message, or the cause it wraps.
 */
public class ImapException extends ConnectorException {
	public ImapException(String message) {
		super("ImapException", message);
	}

	public ImapException(Throwable cause) {
		super("ImapException", StringUtil.getErrorMessage(cause), cause);
	}
}
