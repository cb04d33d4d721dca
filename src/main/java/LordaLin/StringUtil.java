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

	// Members used by MailSearchRequest

	/** The parts of text between each occurrence of separator (a plain string, no pattern) */
	public static String[] split(String text, String separator) {
		return text.split(java.util.regex.Pattern.quote(separator));
	}

	/** A copy of the map's keys, so that the map may change while they are walked */
	public static String[] getKeys(java.util.Map<String, ?> map) {
		return map.keySet().toArray(new String[0]);
	}

	/** true or false as written (ignoring case), else defaultValue */
	public static boolean toBoolean(String text, boolean defaultValue) {
		return text == null ? defaultValue : "true".equalsIgnoreCase(text.trim()) || !"false".equalsIgnoreCase(text.trim()) && defaultValue;
	}

	public static String ifEmpty(String text, String defaultValue) {
		return isNullOrEmpty(text) ? defaultValue : text;
	}

	public static boolean contains(String text, String part, boolean ignoreCase) {
		return text != null && (ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part));
	}

	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/** Base64 of the text's UTF-8 bytes */
	public static String encodeBase64(String text) {
		return toBase64(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static String toBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static boolean isDirectory(String path) {
		return new java.io.File(path).isDirectory();
	}

	/** The paths of the entries of a folder whose names match a glob pattern such as "*" */
	public static String[] listFiles(String folder, String pattern) throws java.io.IOException {
		java.util.List<String> paths = new java.util.ArrayList<String>();
		try (java.nio.file.DirectoryStream<java.nio.file.Path> entries = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get(folder), pattern)) {
			for (java.nio.file.Path entry : entries) {
				paths.add(entry.toString());
			}
		}
		return paths.toArray(new String[0]);
	}

	public static String getErrorMessage(Throwable e) {
		return ExceptionUtil.getMessage(e);
	}
}
