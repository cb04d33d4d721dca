/*
 * Lenient helpers for setting text: both trim first, so surrounding spaces are ignored, and
 * whitespace-only text gives 0.
 */
package LordaLin;

/**
 * Parses numbers and flags from setting values.
 */
public class NumberParser {
	/** @return the whole number in the text; 0 when it is null or empty */
	public static long parseNumber(String text) {
		if (StringUtil.isEmpty(text) || text.trim().isEmpty()) {
			return 0;
		}
		// Non-numeric text or a value beyond the long range throws NumberFormatException; a
		// leading '+' or '-' is accepted.
		return Long.parseLong(text.trim());
	}

	/** @return true for "true", "yes", "on" or "1" in any case; false otherwise, also for null */
	public static boolean parseBoolean(String text) {
		if (text == null) {
			return false;
		}
		String value = text.trim().toLowerCase();
		// Any other text, such as "y" or "2", gives false.
		return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
	}
}
