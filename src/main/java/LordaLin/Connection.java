/*
 * Holds a description and the varargs settings array; getSettings returns the stored array itself,
 * so changing it changes the connection.
 */
package LordaLin;

/**
 * A shared connection the caller hands in as the "connection" object: a description and the
 * "Name=value" settings applied to each client made for it.
 */
public class Connection {
	private final String info;
	private final String[] settings;

	public Connection(String info, String... settings) {
		this.info = info;
		this.settings = settings;
	}

	public String getInfo() {
		return info;
	}

	public String[] getSettings() {
		return settings;
	}
}
