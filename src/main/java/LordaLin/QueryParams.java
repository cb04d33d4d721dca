package LordaLin;

/**
 * Query parameter helpers.
 */
public class QueryParams {
	/** @return the value of the named parameter, or null when the list or the parameter is missing */
	public static String getValue(ParameterList parameters, String name) {
		return parameters == null ? null : parameters.get(name);
	}
}
