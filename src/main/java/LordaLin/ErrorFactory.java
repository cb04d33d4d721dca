package LordaLin;

/**
 * Makes the connectors' exceptions from a code and a message pattern with {0}, {1} ... placeholders.
 */
public class ErrorFactory {
	public static ConnectorException create(String code, String pattern, Object[] args) {
		return LocalizedException.a(code, pattern, args);
	}
}
