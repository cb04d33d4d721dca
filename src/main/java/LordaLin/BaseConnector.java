package LordaLin;

/**
 * What the connectors share: their settings, the connection info and the client of the running
 * operation. Connectors written with short names use e, i and j, the others the clear names.
 */
public abstract class BaseConnector {
	protected ConnectionSettings settings;
	protected ConnectionSettings e;
	protected String connectionInfo;
	protected String i;
	protected Object activeClient;
	protected Object j;

	/** Pushes the current output row of settings and starts an empty one. */
	protected void emitResult(String title, String description) {
		settings.getOutput().emit(title, description);
	}
}
