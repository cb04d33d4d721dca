/*
 * Keeps query parameters as name and value pairs in the order they were added; a lookup scans the
 * list, so repeated names are all kept and the earliest one wins.
 */
package LordaLin;

import java.util.ArrayList;

/**
 * The named parameters of a query, in the order given.
 */
public class ParameterList {
	private final ArrayList<String[]> parameters = new ArrayList<String[]>();

	public void add(String name, String value) {
		parameters.add(new String[] { name, value });
	}

	/** @return the value of the first parameter of that name, ignoring case, or null */
	public String get(String name) {
		for (String[] parameter : parameters) {
			if (parameter[0].equalsIgnoreCase(name)) {
				return parameter[1];
			}
		}
		return null;
	}
}
