/*
 * An immutable column description plus a mutable property map; setProperty returns this, so
 * properties can be chained onto the constructor. Property names compare ignoring case, so
 * Other:Filterable and other:filterable are one key, and a later put replaces the earlier value.
 */
package LordaLin;

import java.util.Map;
import java.util.TreeMap;

/**
 * A column of a table: its name, data type (a java.sql.Types value), key and read-only flags,
 * and named properties looked up ignoring case (such as other:filterable).
 */
public class FieldMeta {
	private final String name;
	private final int dataType;
	private final boolean key;
	private final boolean readOnly;
	private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public FieldMeta(String name, int dataType, boolean key, boolean readOnly) {
		this.name = name;
		this.dataType = dataType;
		this.key = key;
		this.readOnly = readOnly;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public boolean isKey() {
		return key;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getProperty(String name) {
		// Null when the property was never set.
		return properties.get(name);
	}

	public FieldMeta setProperty(String name, String value) {
		properties.put(name, value);
		return this;
	}
}
