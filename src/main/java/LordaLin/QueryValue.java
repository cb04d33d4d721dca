/*
 * An immutable leaf of the WHERE tree that holds a filter field, an operator and the value text to
 * compare, all set once in the constructor.
 */
package LordaLin;

/**
 * A node of the WHERE tree: a comparison of a column with a value. CompoundValue joins two nodes.
 */
public class QueryValue {
	private final FilterField field;
	private final Operator operator;
	private final String value;

	public QueryValue(FilterField field, Operator operator, String value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public FilterField getField() {
		return field;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
