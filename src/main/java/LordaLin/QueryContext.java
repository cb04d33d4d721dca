/*
 * Collects one table query before it is sent: a fixed name and mode, properties and columns keyed
 * without regard to case, the WHERE tree and the values of an insert. Columns must be added before
 * insert values, because setInsertValue looks each one up.
 */
package LordaLin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A query on one table: the table's name, properties (looked up ignoring case) and columns,
 * the mode, the WHERE tree and the insert values.
 */
public class QueryContext {
	private final String name;
	private final Mode mode;
	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * A column added under a name that differs only in case replaces the earlier one.
	 */
	private final Map<String, FieldMeta> columns = new TreeMap<String, FieldMeta>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Keeps the order in which values were set and uses the column's own spelling as the key.
	 */
	private final Map<String, String> insertValues = new LinkedHashMap<String, String>();
	private QueryValue where;

	public QueryContext(String name, Mode mode) {
		this.name = name;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public Mode getMode() {
		return mode;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public QueryContext setProperty(String name, String value) {
		properties.put(name, value);
		return this;
	}

	public QueryContext addColumn(FieldMeta column) {
		columns.put(column.getName(), column);
		return this;
	}

	/** The column of that name, ignoring case; an unknown column is an error. */
	public FieldMeta getColumn(String name) {
		FieldMeta column = columns.get(name);
		if (column == null) {
			throw new IllegalArgumentException("The table " + this.name + " has no column " + name + ".");
		}
		return column;
	}

	public QueryValue getWhere() {
		return where;
	}

	public QueryContext setWhere(QueryValue where) {
		this.where = where;
		return this;
	}

	public Map<String, String> getInsertValues() {
		return insertValues;
	}

	public QueryContext setInsertValue(String column, String value) {
		// The lookup rejects unknown names and stores the value under the column's spelling, so
		// subject and SUBJECT fill the same entry.
		insertValues.put(getColumn(column).getName(), value);
		return this;
	}
}
