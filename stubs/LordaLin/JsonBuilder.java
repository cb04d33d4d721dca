// Stands in for the JSON writer of the outside JSON document component: put("/json/name", value, format)
// sets a member of the root object ("/json"), toString() gives the document. Gson builds and writes it.
package LordaLin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public class JsonBuilder {
	private final JsonObject root = new JsonObject();

	/** Sets the member named by the path under /json; JsonFormat.STRING, the one format, writes a JSON string. */
	public void put(String path, String value, JsonFormat format) {
		root.addProperty(path.replaceFirst("^/json/", ""), value);
	}

	@Override
	public String toString() {
		return new GsonBuilder().disableHtmlEscaping().create().toJson(root);
	}
}
