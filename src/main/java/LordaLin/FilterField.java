/*
 * The immutable name of the column a comparison tests.
 */
package LordaLin;

/**
 * A column named in a comparison of the WHERE tree.
 */
public class FilterField {
	private final String name;

	public FilterField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
