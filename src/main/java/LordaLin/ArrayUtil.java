package LordaLin;

/**
 * Array helpers.
 */
public class ArrayUtil {
	public static void copy(byte[] source, int sourceIndex, byte[] target, int targetIndex, int count) {
		System.arraycopy(source, sourceIndex, target, targetIndex, count);
	}
}
