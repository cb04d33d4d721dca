/*
 * applyConnection feeds each setting, in array order, to a client that implements Configurable.
 * Clients that don't implement it, and null connections, are left untouched.
 */
package LordaLin;

/**
 * Applies a shared Connection to a client. A null connection applies nothing.
 */
public class ConnectionHelper {
	/** A client that takes "Name=value" settings. */
	public interface Configurable {
		String config(String setting) throws ConnectorException;
	}

	public static void applyConnection(Object client, Connection connection) throws ConnectorException {
		if (connection == null || !(client instanceof Configurable)) {
			return;
		}
		// The first config call that throws stops the loop, leaving the earlier settings applied.
		for (String setting : connection.getSettings()) {
			((Configurable) client).config(setting);
		}
	}

	/** @return the connection's description, or null for a null connection */
	public static String getConnectionInfo(Connection connection) {
		return connection == null ? null : connection.getInfo();
	}
}
