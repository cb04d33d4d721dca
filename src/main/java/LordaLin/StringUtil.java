package LordaLin;

/**
 * Text helpers. Short names delegate to the clear name of the same operation.
 */
public class StringUtil {
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean k(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	// Used by the replay reader (HttpOfflineTestReader).

	/** @return the number in text, or defaultValue when text holds none */
	public static int toInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static int parseInt(String text) {
		return toInt(text, 0);
	}

	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean contains(String[] items, String item) {
		return java.util.Arrays.asList(items).contains(item);
	}

	public static String replace(String text, String oldText, String newText) {
		return text == null ? null : text.replace(oldText, newText);
	}

	public static String replaceRegex(String text, String regex, String replacement) {
		return text.replaceAll(regex, replacement);
	}

	/**
	 * Splits text at each occurrence of separator (plain text, not a pattern); removeEmpty drops
	 * empty items. An empty separator gives the whole text as one item.
	 */
	public static String[] split(String text, boolean removeEmpty, String separator) {
		java.util.List<String> items = new java.util.ArrayList<String>();
		int start = 0;
		for (int end; !separator.isEmpty() && (end = text.indexOf(separator, start)) >= 0; start = end + separator.length())
			items.add(text.substring(start, end));
		items.add(text.substring(start));
		if (removeEmpty)
			items.removeIf(String::isEmpty);
		return items.toArray(new String[0]);
	}

	/** @return the non-empty pieces of text between separators */
	public static String[] tokenize(String text, String separator) {
		return split(text, true, separator);
	}

	public static String[] splitLines(String text, boolean removeEmpty, String newLine, boolean trimLines) {
		String[] lines = split(text, removeEmpty, newLine);
		for (int i = 0; trimLines && i < lines.length; ++i)
			lines[i] = lines[i].trim();
		return lines;
	}

	public static java.util.Vector<String> toVector(String[] items) {
		return new java.util.Vector<String>(java.util.Arrays.asList(items));
	}

	public static String decodeUrl(String text) {
		return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String text, String charset) {
		return text.getBytes(java.nio.charset.Charset.forName(charset));
	}

	/** @return the text of data in charset, "" for null */
	public static String toText(byte[] data, String charset) {
		return data == null ? "" : new String(data, java.nio.charset.Charset.forName(charset));
	}

	public static String toText(byte[] data) {
		return toText(data, "UTF-8");
	}

	public static String decodeBytes(byte[] data, String charset) {
		return toText(data, charset);
	}

	public static String encodeBase64(byte[] data) {
		return ByteUtil.base64Encode(data, false);
	}

	public static String encodeBase64String(String text) {
		return encodeBase64(getBytes(text, "UTF-8"));
	}

	/** Line breaks and other characters outside the base64 alphabet are ignored. */
	public static byte[] decodeBase64Bytes(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static String decodeBase64String(String text) {
		return toText(decodeBase64Bytes(text));
	}

	public static String readFile(String path, String charset) throws ConnectorException {
		try {
			return toText(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), charset);
		} catch (java.io.IOException e) {
			throw new ConnectorException("StringUtil", "Could not read " + path + ": " + getErrorMessage(e), e);
		}
	}

	/** @return the folder part of path, "" when it has none */
	public static String getDirectory(String path) {
		String parent = new java.io.File(path).getParent();
		return parent == null ? "" : parent;
	}

	public static String combinePath(String directory, String name) {
		return isNullOrEmpty(directory) ? name : new java.io.File(directory, name).getPath();
	}

	public static String getErrorMessage(Throwable e) {
		return ProcessException.getMessage(e);
	}
}
