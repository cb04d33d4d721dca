/*
 * Static helpers for text, numbers, base64, files and folders. Many accept null and fall back to a
 * default. Every splitting method goes through one split that treats the separator as plain text,
 * and every file writer goes through one private writeFile that creates missing parent folders.
 */
package LordaLin;

/**
 * Text helpers.
 */
public class StringUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** @return the number in the text, or defaultValue when empty or not a number */
	public static int toInt(String text, int defaultValue) {
		// Any NumberFormatException from parseInt, including an int overflow, becomes
		// defaultValue: toInt("x1", 7) gives 7 and toInt(" 42 ", 7) gives 42.
		try {
			return parseInt(text, defaultValue);
		} catch (NumberFormatException notNumber) {
			return defaultValue;
		}
	}

	public static int parseInt(String text) {
		// A null or empty text gives 0; any other text that is not an int throws.
		return parseInt(text, 0);
	}

	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		// Null text gives false, and a prefix longer than the text never matches: startsWith("ab",
		// "abc", true) is false.
		return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean contains(String[] items, String item) {
		// Compares with equals, so case matters and a null item matches a null entry.
		return java.util.Arrays.asList(items).contains(item);
	}

	public static String replace(String text, String oldText, String newText) {
		return text == null ? null : text.replace(oldText, newText);
	}

	public static String replaceRegex(String text, String regex, String replacement) {
		// Unlike replace, regex is a pattern, and $ or backslash in replacement have special
		// meaning.
		return text.replaceAll(regex, replacement);
	}

	/**
	 * Splits text at each occurrence of separator (plain text, not a pattern); removeEmpty drops
	 * empty items, and trailing empty items are always left out. An empty separator gives the whole
	 * text as one item.
	 */
	public static String[] split(String text, boolean removeEmpty, String separator) {
		java.util.List<String> items = new java.util.ArrayList<String>();
		int start = 0;
		// The empty-separator guard is needed because indexOf of an empty string returns start
		// itself, so the loop would never advance.
		for (int end; !separator.isEmpty() && (end = text.indexOf(separator, start)) >= 0; start = end + separator.length())
			items.add(text.substring(start, end));
		// The piece after the last separator is always added, so "a,,b," with "," first gives a,
		// empty, b, empty.
		items.add(text.substring(start));
		if (removeEmpty)
			items.removeIf(String::isEmpty);
		// At least one item is kept unless removeEmpty removed everything: "a,,b," ends as a,
		// empty, b, and "" gives one empty item, or an empty array with removeEmpty.
		while (items.size() > 1 && items.get(items.size() - 1).isEmpty())
			items.remove(items.size() - 1);
		return items.toArray(new String[0]);
	}

	/** @return the non-empty pieces of text between separators */
	public static String[] tokenize(String text, String separator) {
		return split(text, true, separator);
	}

	public static String[] splitLines(String text, boolean removeEmpty, String newLine, boolean trimLines) {
		String[] lines = split(text, removeEmpty, newLine);
		// Trimming comes after splitting, so a line of only spaces survives removeEmpty and
		// becomes an empty string.
		for (int i = 0; trimLines && i < lines.length; ++i)
			lines[i] = lines[i].trim();
		return lines;
	}

	public static java.util.Vector<String> toVector(String[] items) {
		return new java.util.Vector<String>(java.util.Arrays.asList(items));
	}

	public static String decodeUrl(String text) {
		// A plus sign becomes a space and each %XX escape is read as UTF-8; a malformed escape
		// throws IllegalArgumentException.
		return java.net.URLDecoder.decode(text, java.nio.charset.StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String text, String charset) {
		// An unknown charset name throws an unchecked exception.
		return text.getBytes(java.nio.charset.Charset.forName(charset));
	}

	/** @return the text of data in charset, "" for null */
	public static String toText(byte[] data, String charset) {
		return data == null ? "" : new String(data, java.nio.charset.Charset.forName(charset));
	}

	public static String toText(byte[] data) {
		return toText(data, "UTF-8");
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

	/** @return the UTF-8 text of base64 data; ImapException when it is not base64 */
	public static String decodeBase64String(String text) throws ImapException {
		try {
			return toText(decodeBase64Bytes(text));
		} catch (IllegalArgumentException exception) {
			throw new ImapException(exception);
		}
	}

	public static String readFile(String path, String charset) throws ConnectorException {
		try {
			// Reads the whole file at once and decodes it in the given charset; any IOException
			// becomes a ConnectorException that keeps the cause.
			return toText(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), charset);
		} catch (java.io.IOException e) {
			throw new ConnectorException("StringUtil", "Could not read " + path + ": " + ExceptionUtil.getMessage(e), e);
		}
	}

	/** @return the folder part of path, "" when it has none */
	public static String getDirectory(String path) {
		String parent = new java.io.File(path).getParent();
		// A bare name such as a.txt has no parent, hence the empty string.
		return parent == null ? "" : parent;
	}

	public static String combinePath(String directory, String name) {
		// An empty or null folder leaves name unchanged; otherwise the platform separator joins
		// the two.
		return isEmpty(directory) ? name : new java.io.File(directory, name).getPath();
	}

	public static String defaultIfEmpty(String text, String defaultText) {
		return isEmpty(text) ? defaultText : text;
	}

	/** @return the number in the text, or defaultValue when empty; NumberFormatException when not a number */
	public static int parseInt(String text, int defaultValue) {
		// Surrounding spaces are trimmed first, so " 12 " gives 12; a value beyond the int range
		// throws like any other non-number.
		return isEmpty(text) ? defaultValue : Integer.parseInt(text.trim());
	}

	public static long parseLong(String text, long defaultValue) {
		return isEmpty(text) ? defaultValue : Long.parseLong(text.trim());
	}

	/** @return true when the text is a whole number */
	public static boolean isWholeNumber(String text) {
		// The pattern does not bound the size, so "99999999999" counts as whole although parseInt
		// would reject it.
		return !isEmpty(text) && text.trim().matches("-?[0-9]+");
	}

	public static boolean toBoolean(String text, boolean defaultValue) {
		return isEmpty(text) ? defaultValue : NumberParser.parseBoolean(text);
	}

	public static String valueOf(int value) {
		return String.valueOf(value);
	}

	public static boolean equalsText(String a, String b, boolean ignoreCase) {
		return ignoreCase ? equalsIgnoreCase(a, b) : a == null ? b == null : a.equals(b);
	}

	/** @return the pattern with each {0}, {1}, ... replaced by that argument */
	public static String format(String pattern, Object... args) {
		for (int n = 0; args != null && n < args.length; n++) {
			// Arguments are applied in order and null prints as null: format("{0} of {1}", 3, 5)
			// gives 3 of 5, and a {1} inside the first argument's text is replaced too.
			pattern = pattern.replace("{" + n + "}", String.valueOf(args[n]));
		}
		return pattern;
	}

	/** @return the bytes as text, one character per byte */
	public static String toLatin1Text(byte[] data) {
		return toText(data, "ISO-8859-1");
	}

	/** @return the base64 encoding of the data as bytes */
	public static byte[] encodeBase64Bytes(byte[] data) {
		return encodeBase64(data).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static boolean fileExists(String path) {
		return new java.io.File(path).exists();
	}

	public static void createDirectories(String path) throws ConnectorException {
		java.io.File folder = new java.io.File(path);
		// mkdirs returns false when the folder already exists, so isDirectory tells that case
		// apart from a failure; an existing file with that name fails.
		if (!folder.mkdirs() && !folder.isDirectory()) {
			throw new ConnectorException("IOException", "Could not create the folder " + path);
		}
	}

	/** @return the path of name in folder, or of name_1, name_2, ... (before any extension) if that exists */
	public static String uniqueFileName(String name, String folder) throws java.io.IOException {
		if (!new java.io.File(folder).isDirectory()) {
			throw new java.io.IOException("Not a folder: " + folder);
		}
		// A dot at index 0 does not count as an extension, so .profile becomes .profile_1 while
		// report.pdf becomes report_1.pdf.
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		java.io.File file = new java.io.File(folder, name);
		// Tries suffixes from 1 upward until a name is free: with report.pdf and report_1.pdf
		// present, the result is report_2.pdf.
		for (int n = 1; file.exists(); n++) {
			file = new java.io.File(folder, name.substring(0, dot) + "_" + n + name.substring(dot));
		}
		return file.getPath();
	}

	public static void writeFile(ConnectionSettings settings, byte[] data, String path) throws ConnectorException {
		// Replaces any existing file at path.
		writeFile(data, path, false);
	}

	/** Writes the text one byte per character, appended to the file when append is set. */
	public static void writeText(ConnectionSettings settings, String text, String path, boolean append) throws ConnectorException {
		// Each char becomes one byte; characters above U+00FF cannot be encoded and are written as
		// a question mark.
		writeFile(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), path, append);
	}

	public static void writeText(ConnectionSettings settings, String text, String path) throws ConnectorException {
		writeText(settings, text, path, false);
	}

	private static void writeFile(byte[] data, String path, boolean append) throws ConnectorException {
		// getAbsoluteFile makes sure a bare file name still has a parent folder to create.
		java.io.File parent = new java.io.File(path).getAbsoluteFile().getParentFile();
		try {
			// The result of mkdirs is not checked; if the folder is still missing, opening the
			// stream below throws, and that becomes the ConnectorException.
			parent.mkdirs();
			// With append set, data is added to the end of an existing file; otherwise the file is
			// truncated first.
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(path, append)) {
				out.write(data);
			}
		} catch (java.io.IOException exception) {
			throw new ConnectorException("IOException", ExceptionUtil.getMessage(exception));
		}
	}

	public static String[] split(String text, String separator) {
		return split(text, false, separator);
	}

	/** A copy of the map's keys, so that the map may change while they are walked */
	public static String[] getKeys(java.util.Map<String, ?> map) {
		return map.keySet().toArray(new String[0]);
	}

	public static boolean contains(String text, String part, boolean ignoreCase) {
		return text != null && (ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part));
	}

	public static boolean isDirectory(String path) {
		return new java.io.File(path).isDirectory();
	}

	/** The paths of the entries of a folder whose names match a glob pattern such as "*" */
	public static String[] listFiles(String folder, String pattern) throws java.io.IOException {
		java.util.List<String> paths = new java.util.ArrayList<String>();
		// The glob is matched against entry names only; a missing folder or a path that is not a
		// folder throws IOException, and entries come in whatever order the file system gives.
		try (java.nio.file.DirectoryStream<java.nio.file.Path> entries = java.nio.file.Files.newDirectoryStream(java.nio.file.Paths.get(folder), pattern)) {
			for (java.nio.file.Path entry : entries) {
				paths.add(entry.toString());
			}
		}
		return paths.toArray(new String[0]);
	}

	/** @return text of one byte per character read as bytes in the charset */
	public static String toText(String text, String charset) {
		// Turns each char back into its Latin-1 byte and decodes the bytes again, so Ã© read as
		// UTF-8 gives é.
		return toText(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), charset);
	}

	public static byte[] decodeBase64Bytes(byte[] data) {
		return decodeBase64Bytes(toText(data, "ISO-8859-1"));
	}

	/** @return the setting as a whole number; a ConnectorException from source when it is not one */
	public static int getIntSetting(ConnectionSettings settings, String name, String source) throws ConnectorException {
		try {
			// An empty setting gives 0, not an error.
			return parseInt(settings.getValue(name));
		} catch (RuntimeException exception) {
			// Any RuntimeException, not only a bad number, is reported as an invalid value that
			// names the setting and its raw text.
			throw LocalizedException.create(source, "Invalid value for {0}: {1}", name, settings.getValue(name));
		}
	}

	public static String[] splitByChar(String text, boolean removeEmpty, char delimiter) {
		return split(text, removeEmpty, String.valueOf(delimiter));
	}

	public static String[] splitList(String text, char delimiter) {
		// Keeps empty items inside the list, so a;;b gives a, empty, b.
		return splitByChar(text, false, delimiter);
	}

	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	public static String asString(Object value) {
		// Null gives an empty string, not the text null.
		return value == null ? "" : value.toString();
	}

	/** @return the bytes of the attachment file at path */
	public static byte[] readAttachment(ConnectionSettings settings, String path) throws ConnectorException {
		try {
			return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
		} catch (java.io.IOException exception) {
			throw new ConnectorException("IOException", ExceptionUtil.getMessage(exception));
		}
	}

	/** @return a new unique file name */
	public static String newFileName() {
		// Each call draws a random UUID, so two calls are practically never given the same name.
		return "attachment_" + java.util.UUID.randomUUID();
	}
}
