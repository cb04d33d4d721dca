/*
 * Returns the part after the last separator of a path; File drops a trailing separator first.
 */
package LordaLin;

import java.io.File;

/**
 * File path helpers.
 */
public class FileUtil {
	/** The last part of a path: the file's name. */
	public static String getFileName(String path) {
		return new File(path).getName();
	}
}
