/*
 * An immutable wrapper that holds one client object of any type.
 */
package LordaLin;

/**
 * A client kept in a connector's connection cache.
 */
public class ClientHolder {
	public final Object client;

	public ClientHolder(Object client) {
		this.client = client;
	}
}
