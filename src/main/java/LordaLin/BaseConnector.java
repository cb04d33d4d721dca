/*
 * Shared state that a connector subclass fills in. emitResult forwards a result row to the
 * settings' output, so settings must be assigned before it runs.
 */
package LordaLin;

/**
 * What the connectors share: their settings, the connection info and the client of the running
 * operation.
 */
public abstract class BaseConnector {
	protected ConnectionSettings settings;
	protected String connectionInfo;
	protected Object activeClient;

	/** Pushes the current output row of settings and starts an empty one. */
	protected void emitResult(String title, String description) {
		settings.getOutput().emit(title, description);
	}
}
