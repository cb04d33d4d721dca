/*
 * Uses its own class name as the ConnectorException code, so getCode tells it apart.
 */
package LordaLin;

/**
 * A response whose data ended before it was complete.
 */
public class IncompleteResponseException extends ConnectorException {
	public IncompleteResponseException(String message) {
		super("IncompleteResponseException", message);
	}
}
