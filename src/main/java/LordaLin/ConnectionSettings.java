/*
 * Inputs live in a case-insensitive sorted map of value lists, objects in a Hashtable, and results
 * in a ResultWriter bound to this instance. Reads go through values, which looks in the output's
 * current row first and only then in the inputs, so a value written during the operation hides an
 * input of the same name. getDataItems returns this same instance.
 */
package LordaLin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of one connector operation: the input attributes and objects the caller hands in,
 * and the output the operation writes its result rows to. Names are case-insensitive; a name
 * ending in "#" adds one more value to a multi-valued attribute.
 */
public class ConnectionSettings {
	private final Map<String, List<String>> inputs = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Hashtable rejects null keys and values, so setObject with either throws
	 * NullPointerException.
	 */
	private final Hashtable<String, Object> objects = new Hashtable<String, Object>();
	private final ResultWriter output = new ResultWriter(this);

	/** Sets an input attribute; a name ending in "#" adds one more value. */
	public void setInput(String name, String value) {
		ResultWriter.put(inputs, name, value);
	}

	/** Hands in an object such as connection, query or logger. */
	public void setObject(String name, Object value) {
		objects.put(name, value);
	}

	public Object getObject(String name) {
		return objects.get(name);
	}

	/** Writes a value into the current output row. */
	public void setValue(String name, String value) {
		output.setValue(name, value);
	}

	/** @return the first value of the name in the current output row, else in the inputs, or null */
	public String getValue(String name) {
		return output.getProperty(name);
	}

	public int getCount(String name) {
		return values(name).size();
	}

	public String getValueAt(String name, int index) {
		// An index beyond the values throws IndexOutOfBoundsException, as any index does for an
		// unknown name, whose list is empty.
		return values(name).get(index);
	}

	public ConnectionSettings getDataItems() {
		return this;
	}

	public ResultWriter getOutput() {
		return output;
	}

	/** @return the values of the name in the current output row, else in the inputs */
	List<String> values(String name) {
		List<String> values = output.rowValues(name);
		if (values == null) {
			values = inputs.get(name);
		}
		// An unknown name yields a fresh empty list, so getCount returns 0 instead of failing.
		return values == null ? new ArrayList<String>() : values;
	}
}
