/*
 * A mutable pair of text and column metadata; meta is null for a literal value.
 */
package LordaLin;

/**
 * One side of a comparison while it is translated: its text (a column's filter name or a value) and the column's metadata.
 */
public class FilterItem {
	public String text;
	public FieldMeta meta;

	public FilterItem(String text, FieldMeta meta) {
		this.text = text;
		this.meta = meta;
	}
}
