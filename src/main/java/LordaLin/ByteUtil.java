/*
 * Thin wrappers: UTF-8 text to bytes through StringUtil, and base64 with or without MIME line
 * breaks.
 */
package LordaLin;

import java.util.Base64;

/**
 * Byte helpers.
 */
public class ByteUtil {
	/** @return the UTF-8 bytes of the text */
	public static byte[] getBytes(String text) {
		return StringUtil.getBytes(text, "UTF-8");
	}

	/** @return the base64 text of the data, broken into 76-character lines when lineBreaks is set */
	public static String base64Encode(byte[] data, boolean lineBreaks) {
		// The MIME encoder separates lines with CRLF and adds none after the last line.
		return lineBreaks ? Base64.getMimeEncoder().encodeToString(data) : Base64.getEncoder().encodeToString(data);
	}
}
