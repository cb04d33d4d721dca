/*
 * A checked exception carrying a source code string beside the message; subclasses such as
 * ImapException fix that code to a constant.
 */
package LordaLin;

/**
 * The checked exception of the connectors: a code naming the source of the error and a message.
 */
public class ConnectorException extends Exception {
	private final String code;

	public ConnectorException(String code, String message) {
		super(message);
		this.code = code;
	}

	public ConnectorException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
