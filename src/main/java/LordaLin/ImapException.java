package LordaLin;

/**
 * A connector error with a message of its own, or caused by another exception.
 */
public class ImapException extends ConnectorException {
	public ImapException(String message) {
		super("ImapException", message);
	}

	public ImapException(Throwable cause) {
		super("ImapException", ExceptionUtil.getMessage(cause), cause);
	}
}
