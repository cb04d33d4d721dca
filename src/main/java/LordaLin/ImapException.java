/*
 * Always uses the code "IMAP"; wrapping a cause copies its message, or its class name if it has
 * none.
 */
package LordaLin;

/**
 * The ConnectorException a mail connector operation fails with.
 */
public class ImapException extends ConnectorException {
	public ImapException(String message) {
		super("IMAP", message);
	}

	public ImapException(Throwable cause) {
		super("IMAP", ExceptionUtil.getMessage(cause), cause);
	}
}
