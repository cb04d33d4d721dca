/*
 * Lists the six comparisons a WHERE node can make; each constant keeps the exact symbol that is
 * matched against a column's supported operators.
 */
package LordaLin;

/**
 * A comparison operator of the WHERE tree, with its symbol as it stands in a column's supported operators.
 */
public enum Operator {
	EQUAL("="), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="), LIKE("LIKE");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}
