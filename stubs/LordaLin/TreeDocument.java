// Stands in for the outside JSON document component: a JSON text held as a tree with a cursor
// moved by setXPath. Parsing is handed on to Gson.
package LordaLin;

import java.util.ArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class TreeDocument {
	private JsonElement root = JsonNull.INSTANCE;
	private JsonElement current = root;
	private String name = "";
	private String xpath = "/";

	public void load(String text) throws ConnectorException {
		try {
			root = JsonParser.parseString(text);
		} catch (JsonParseException e) {
			throw new ConnectorException("TreeDocument", "Invalid JSON: " + ExceptionUtil.getMessage(e), e);
		}
		setXPath("/");
	}

	/**
	 * "/" is the top-level value and each "[i]" step moves to the i-th child (1-based) of the one
	 * before; empty steps are passed over, so "//[1]" is "/[1]".
	 */
	public void setXPath(String path) throws ConnectorException {
		JsonElement node = root;
		String nodeName = "";
		for (String step : StringUtil.tokenize(path, "/")) {
			int index = step.startsWith("[") && step.endsWith("]") ? StringUtil.toInt(step.substring(1, step.length() - 1), 0) : 0;
			if (index < 1 || index > childCount(node))
				throw new ConnectorException("TreeDocument", "No element at " + path);
			nodeName = childName(node, index - 1);
			node = child(node, index - 1);
		}
		current = node;
		name = nodeName;
		xpath = path;
	}

	public String getXPath() {
		return xpath;
	}

	/** @return the member name, "" for the top-level value and array items */
	public String getElementName() {
		return name;
	}

	public String getValue() {
		return valueOf(current);
	}

	public int getChildCount() {
		return childCount(current);
	}

	public String getChildName(int index) {
		return childName(current, index);
	}

	public String getChildValue(int index) {
		return valueOf(child(current, index));
	}

	private static int childCount(JsonElement node) {
		return node.isJsonObject() ? node.getAsJsonObject().size() : node.isJsonArray() ? node.getAsJsonArray().size() : 0;
	}

	private static String childName(JsonElement node, int index) {
		return node.isJsonObject() ? new ArrayList<String>(node.getAsJsonObject().keySet()).get(index) : "";
	}

	private static JsonElement child(JsonElement node, int index) {
		return node.isJsonObject() ? node.getAsJsonObject().get(childName(node, index)) : node.getAsJsonArray().get(index);
	}

	/** Strings, numbers, booleans and null as their JSON text (strings keep their quotes); objects and arrays have none. */
	private static String valueOf(JsonElement node) {
		return node.isJsonObject() || node.isJsonArray() ? "" : node.toString();
	}
}
