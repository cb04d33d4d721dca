package LordaLin;

/**
 * Process-wide settings.
 */
public class Settings {
	/** When true, md5 digests are not computed. */
	public static boolean md5Disabled = false;
}
