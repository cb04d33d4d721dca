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
}
