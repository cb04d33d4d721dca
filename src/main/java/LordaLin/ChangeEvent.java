/*
 * An immutable record passed to ChangeListener.onChange. Its fields are package-private and final,
 * so listeners read them directly; the type of value depends on kind.
 */
package LordaLin;

/**
 * One change of a tree: its kind ("insert", "delete", "move", "select" or "displayName"), the path it
 * concerns (null for the display name) and its value (the new value, the removed item, the new path,
 * the selected items or the new display name).
 */
class ChangeEvent {
	final String kind;
	final String path;
	final Object value;

	ChangeEvent(String kind, String path, Object value) {
		this.kind = kind;
		this.path = path;
		this.value = value;
	}
}
