/*
 * An immutable name-value pair. The two-argument form leaves operator and meta null, for plain
 * parameters not tied to a column; BaseFilterQuery stores insert values with EQUAL and their
 * column's metadata.
 */
package LordaLin;

/**
 * A named value of a request: a filter or request parameter, or an insert value, with the operator and column it came from.
 */
public class FilterValue {
	private final String name;
	private final String value;
	private final Operator operator;
	private final FieldMeta meta;

	public FilterValue(String name, String value) {
		this(name, value, null, null);
	}

	public FilterValue(String name, String value, Operator operator, FieldMeta meta) {
		this.name = name;
		this.value = value;
		this.operator = operator;
		this.meta = meta;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Operator getOperator() {
		return operator;
	}

	public FieldMeta getMeta() {
		return meta;
	}
}
