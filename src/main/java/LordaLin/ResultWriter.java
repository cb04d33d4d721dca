/*
 * Collects the output of a connector operation as a list of rows, each a case-insensitive map from
 * a name to a list of values. setValue fills the current row, and emit appends that row and starts
 * a new one. getProperty and getCount read through the settings. Vector rows and a column map are
 * kept apart for callers that take results as vectors.
 */
package LordaLin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The output of a connector operation: a list of result rows. Values are written into the current
 * row; emit pushes it and starts an empty one. Reads see the current row first, then the inputs.
 * In vector mode rows are also added whole as vectors, read through the column map.
 */
public class ResultWriter {
	private final ConnectionSettings settings;
	private final List<Map<String, List<String>>> rows = new ArrayList<Map<String, List<String>>>();
	/**
	 * Made by the field initializer, so a writer always has a row to write to before the first
	 * emit.
	 */
	private Map<String, List<String>> row = newRow();
	private boolean vectorMode = false;
	private final List<Vector> vectorRows = new ArrayList<Vector>();
	private Map columnMap = null;

	ResultWriter(ConnectionSettings settings) {
		this.settings = settings;
	}

	/** Writes a value into the current row; a name ending in "#" adds one more value. */
	public void setValue(String name, String value) {
		put(row, name, value);
	}

	/** @return the first value of the name in the current row, else in the inputs, or null */
	public String getProperty(String name) {
		List<String> values = settings.values(name);
		// Only the first value is returned; an empty list gives null.
		return values.isEmpty() ? null : values.get(0);
	}

	/** @return how many values the name has in the current row, else in the inputs */
	public int getCount(String name) {
		return settings.values(name).size();
	}

	/**
	 * Pushes the current row, with its title and description when given, and starts an empty one.
	 * In vector mode an empty row is not pushed, since the vectors carry the results.
	 */
	public void emit(String title, String description) {
		if (title != null) {
			setValue("title", title);
		}
		if (description != null) {
			setValue("description", description);
		}
		// Outside vector mode every emit adds a row, even an empty one.
		if (!vectorMode || !row.isEmpty()) {
			// The row map itself is stored, not a copy; a new map replaces it below, so later
			// writes cannot reach a pushed row.
			rows.add(row);
		}
		row = newRow();
	}

	/** @return the pushed rows, each mapping a case-insensitive name to its values */
	public List<Map<String, List<String>>> getRows() {
		return rows;
	}

	public void setVectorMode(boolean vectorMode) {
		this.vectorMode = vectorMode;
	}

	public void addRow(Vector values) {
		vectorRows.add(values);
	}

	public List<Vector> getVectorRows() {
		return vectorRows;
	}

	/** @param map column name to the index of its value in each vector row */
	public void setColumnMap(Map map) {
		columnMap = map;
	}

	public Map getColumnMap() {
		return columnMap;
	}

	List<String> rowValues(String name) {
		return row.get(name);
	}

	private static Map<String, List<String>> newRow() {
		return new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	}

	static void put(Map<String, List<String>> map, String name, String value) {
		// With the suffix the value is appended: to# a then to# b gives to = [a, b]; a later plain
		// to = c replaces the list with [c].
		if (name.endsWith("#")) {
			name = name.substring(0, name.length() - 1);
			if (!map.containsKey(name)) {
				map.put(name, new ArrayList<String>());
			}
			map.get(name).add(value);
		} else {
			List<String> values = new ArrayList<String>();
			values.add(value);
			map.put(name, values);
		}
	}
}
