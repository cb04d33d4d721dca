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

	// Connector helpers (files, numbers, flags, text):
	public static boolean isEmpty(String text) {
		return isNullOrEmpty(text);
	}

	public static boolean F(String text) {
		return isEmpty(text);
	}

	public static String defaultIfEmpty(String text, String defaultText) {
		return isEmpty(text) ? defaultText : text;
	}

	public static String i(String text, String defaultText) {
		return defaultIfEmpty(text, defaultText);
	}

	/** @return the exception's message, or its name when it has none */
	public static String getMessage(Throwable exception) {
		return exception.getMessage() != null ? exception.getMessage() : exception.toString();
	}

	public static String a(Throwable exception) {
		return getMessage(exception);
	}

	/** @return the number in the text, or defaultValue when empty; NumberFormatException when not a number */
	public static int toInt(String text, int defaultValue) {
		return isEmpty(text) ? defaultValue : Integer.parseInt(text.trim());
	}

	public static int a(String text, int defaultValue) {
		return toInt(text, defaultValue);
	}

	public static int parseInt(String text) {
		return Integer.parseInt(text.trim());
	}

	public static int z(String text) {
		return parseInt(text);
	}

	public static long a(String text, long defaultValue) {
		return isEmpty(text) ? defaultValue : Long.parseLong(text.trim());
	}

	/** @return true when the text is a whole number */
	public static boolean ai(String text) {
		return !isEmpty(text) && text.trim().matches("-?[0-9]+");
	}

	public static boolean toBoolean(String text, boolean defaultValue) {
		return isEmpty(text) ? defaultValue : NumberParser.parseBoolean(text);
	}

	public static boolean parseBoolean(String text, boolean defaultValue) {
		return toBoolean(text, defaultValue);
	}

	public static boolean c(String text, boolean defaultValue) {
		return toBoolean(text, defaultValue);
	}

	public static String valueOf(int value) {
		return String.valueOf(value);
	}

	public static String b(int value) {
		return valueOf(value);
	}

	public static boolean equalsText(String a, String b, boolean ignoreCase) {
		return ignoreCase ? equalsIgnoreCase(a, b) : a == null ? b == null : a.equals(b);
	}

	public static boolean m(String a, String b) {
		return equalsText(a, b, false);
	}

	/** @return the pattern with each {0}, {1}, ... replaced by that argument */
	public static String format(String pattern, Object... args) {
		for (int n = 0; args != null && n < args.length; n++) {
			pattern = pattern.replace("{" + n + "}", String.valueOf(args[n]));
		}
		return pattern;
	}

	public static String d(String pattern, String[] args) {
		return format(pattern, (Object[]) args);
	}

	public static String toText(byte[] data, String charset) {
		return new String(data, java.nio.charset.Charset.forName(charset));
	}

	public static String a(byte[] data, String charset) {
		return toText(data, charset);
	}

	/** @return the bytes as text, one character per byte */
	public static String h(byte[] data) {
		return toText(data, "ISO-8859-1");
	}

	public static String encodeBytes(byte[] data) {
		return ByteUtil.base64Encode(data, false);
	}

	public static String e(byte[] data) {
		return encodeBytes(data);
	}

	/** @return the base64 encoding of the data as bytes */
	public static byte[] f(byte[] data) {
		return encodeBytes(data).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static boolean fileExists(String path) {
		return new java.io.File(path).exists();
	}

	public static boolean n(String path) {
		return fileExists(path);
	}

	public static void createDirectories(String path) throws ConnectorException {
		java.io.File folder = new java.io.File(path);
		if (!folder.mkdirs() && !folder.isDirectory()) {
			throw new ConnectorException("IOException", "Could not create the folder " + path);
		}
	}

	public static void h(String path) throws ConnectorException {
		createDirectories(path);
	}

	/** @return the path of name in folder, or of name_1, name_2, ... (before any extension) if that exists */
	public static String uniqueFileName(String name, String folder) throws java.io.IOException {
		if (!new java.io.File(folder).isDirectory()) {
			throw new java.io.IOException("Not a folder: " + folder);
		}
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		java.io.File file = new java.io.File(folder, name);
		for (int n = 1; file.exists(); n++) {
			file = new java.io.File(folder, name.substring(0, dot) + "_" + n + name.substring(dot));
		}
		return file.getPath();
	}

	public static String f(String name, String folder) throws java.io.IOException {
		return uniqueFileName(name, folder);
	}

	/** @return the file name of a path */
	public static String a(String path) {
		return new java.io.File(path).getName();
	}

	public static void writeFile(ConnectionSettings settings, byte[] data, String path) throws ConnectorException {
		writeFile(data, path, false);
	}

	public static void a(ConnectionSettings settings, byte[] data, String path) throws ConnectorException {
		writeFile(settings, data, path);
	}

	/** Writes the text one byte per character, appended to the file when append is set. */
	public static void a(ConnectionSettings settings, String text, String path, boolean append) throws ConnectorException {
		writeFile(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), path, append);
	}

	public static void a(ConnectionSettings settings, String text, String path) throws ConnectorException {
		a(settings, text, path, false);
	}

	private static void writeFile(byte[] data, String path, boolean append) throws ConnectorException {
		java.io.File parent = new java.io.File(path).getAbsoluteFile().getParentFile();
		try {
			parent.mkdirs();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(path, append)) {
				out.write(data);
			}
		} catch (java.io.IOException exception) {
			throw new ConnectorException("IOException", getMessage(exception));
		}
	}

	// IMAP connector helpers (text, base64, settings, splitting, files):
	public static boolean sameText(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	/** @return text of one byte per character read as bytes in the charset */
	public static String toText(String text, String charset) {
		return toText(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), charset);
	}

	public static byte[] getBytes(String text, String charset) {
		return text.getBytes(java.nio.charset.Charset.forName(charset));
	}

	/** @return the UTF-8 text of base64 data; ImapException when it is not base64 */
	public static String decodeBase64String(String text) throws ImapException {
		try {
			return toText(java.util.Base64.getMimeDecoder().decode(text.trim()), "UTF-8");
		} catch (IllegalArgumentException exception) {
			throw new ImapException(exception);
		}
	}

	public static byte[] decodeBase64Bytes(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/** @return the setting as a whole number; a ConnectorException from source when it is not one */
	public static int getIntSetting(ConnectionSettings settings, String name, String source) throws ConnectorException {
		try {
			return parseInt(settings.getValue(name));
		} catch (RuntimeException exception) {
			throw LocalizedException.a(source, "Invalid value for {0}: {1}", name, settings.getValue(name));
		}
	}

	/** @return the parts between delimiters, each trimmed */
	public static String[] split(String text, String delimiter) {
		return splitBy(text, true, delimiter);
	}

	/** @return the parts between delimiters, trailing empty ones left out, trimmed when trim is set */
	public static String[] splitBy(String text, boolean trim, String delimiter) {
		String[] parts = text.split(java.util.regex.Pattern.quote(delimiter));
		for (int n = 0; trim && n < parts.length; n++) {
			parts[n] = parts[n].trim();
		}
		return parts;
	}

	public static String[] splitByChar(String text, boolean trim, char delimiter) {
		return splitBy(text, trim, String.valueOf(delimiter));
	}

	public static String[] splitList(String text, char delimiter) {
		return splitByChar(text, false, delimiter);
	}

	public static String asString(Object value) {
		return value == null ? "" : value.toString();
	}

	public static String replace(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}

	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/** @return the bytes of the attachment file at path */
	public static byte[] readAttachment(ConnectionSettings settings, String path) throws ConnectorException {
		try {
			return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
		} catch (java.io.IOException exception) {
			throw new ConnectorException("IOException", getMessage(exception));
		}
	}

	/** @return a new unique file name */
	public static String newFileName() {
		return "attachment_" + java.util.UUID.randomUUID();
	}
}
