/*
 * A recording sink for a replayed response. Each callback stores what it gets, and the getters
 * return the live collections, so reading them after the replay shows everything received. Notices
 * keep call order in one list. Values and cookies keep first-insertion order, and a repeated name
 * replaces the value but not its position. Data is buffered per target, and endData only marks a
 * target finished without closing or clearing it.
 */
package LordaLin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives a replayed response and keeps what it was given: the status, the state and error
 * notices in order, the values, the cookies, and the data written to each target (0 for the
 * request text, 1 for the response body).
 */
public class HttpResponseWriter {
	private String statusLine;
	private final List<String> notices = new ArrayList<String>();
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private final Map<Integer, ByteArrayOutputStream> data = new LinkedHashMap<Integer, ByteArrayOutputStream>();
	private final Set<Integer> ended = new HashSet<Integer>();

	public void notifyState(int state) {
		notices.add("state " + state);
	}

	public void notifyError(int code, String message) {
		notices.add("error " + code + ": " + message);
	}

	public void writeStatus(String version, int code, String reason) {
		// A later status line replaces the earlier one.
		statusLine = "HTTP/" + version + " " + code + " " + reason;
	}

	public void putValue(String name, String value) {
		values.put(name, value);
	}

	/** Keeps the cookie's value by its name; domain, path, expiry and the secure flag are not kept. */
	public void addCookie(String name, String value, String domain, String path, String expires, boolean secure) {
		cookies.put(name, value);
	}

	/** Appends the first length bytes of chunk to the target's data; flags are not used here. */
	public void writeData(int target, int length, int flags, byte[] chunk) {
		// A target gets its buffer on its first write. length must not exceed chunk.length, or
		// write throws IndexOutOfBoundsException. Data written after endData is still appended.
		data.computeIfAbsent(target, t -> new ByteArrayOutputStream()).write(chunk, 0, length);
	}

	public void endData(int target) {
		ended.add(target);
	}

	/** @return the status line as "HTTP/version code reason", null when none was written */
	public String getStatusLine() {
		return statusLine;
	}

	/** @return the notices in order, such as "state 0" and "error 1: Timeout" */
	public List<String> getNotices() {
		return notices;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	/** @return the target's data as text in the charset, "" when none was written */
	public String getText(int target, String charset) {
		ByteArrayOutputStream bytes = data.get(target);
		// An unknown charset name throws only when the target has data, since the empty case
		// returns before decoding.
		return bytes == null ? "" : new String(bytes.toByteArray(), Charset.forName(charset));
	}

	public boolean isEnded(int target) {
		// False for a target that got data but no endData call.
		return ended.contains(target);
	}
}
