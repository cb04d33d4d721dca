/*
 * An immutable message identified only by its name; receivers test it with hasName, which compares
 * exactly and case-sensitively.
 */
package LordaLin;

/**
 * A named control message sent to a {@link ProcessTask}, which answers it by name.
 */
public class ControlMessage {
	private final String name;

	public ControlMessage(String name) {
		this.name = name;
	}

	/** @return whether this message has the given name */
	public boolean hasName(String name) {
		return this.name.equals(name);
	}
}
