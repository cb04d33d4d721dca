/*
 * Wraps a ParameterList in a nested Statement so a connector can reach the parameters as
 * request.getStatement().getParameters().
 */
package LordaLin;

/**
 * A query handed to a connector as its query object; its statement carries the query parameters.
 */
public class QueryRequest {
	private final Statement statement;

	public QueryRequest(ParameterList parameters) {
		statement = new Statement(parameters);
	}

	public Statement getStatement() {
		return statement;
	}

	public static class Statement {
		private final ParameterList parameters;

		public Statement(ParameterList parameters) {
			this.parameters = parameters;
		}

		/**
		 * Typed as Object, so callers cast the result back to ParameterList; it is null when the
		 * request was built with null.
		 */
		public Object getParameters() {
			return parameters;
		}
	}
}
