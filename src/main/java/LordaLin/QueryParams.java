/*
 * Static helpers that check whether a column allows an operator and read a parameter value without
 * failing on a missing list.
 */
package LordaLin;

/**
 * Helpers for the parameters and filters of a query.
 */
public class QueryParams {
	/**
	 * Whether a column's supported operators (symbols separated by commas, such as "=,>,<,LIKE") hold op;
	 * a column that lists none supports equality only.
	 */
	public static boolean supportsOperator(String supportedOperators, Operator op) {
		if (StringUtil.isEmpty(supportedOperators)) {
			return op == Operator.EQUAL;
		}
		for (String symbol : StringUtil.split(supportedOperators, ",")) {
			// Each item is trimmed and matched whole, so "=, >" allows BIGGER but not
			// BIGGER_EQUAL.
			if (StringUtil.equalsIgnoreCase(symbol.trim(), op.getSymbol())) {
				return true;
			}
		}
		return false;
	}

	/** @return the value of the named parameter, or null when the list or the parameter is missing */
	public static String getValue(ParameterList parameters, String name) {
		return parameters == null ? null : parameters.get(name);
	}
}
