/*
 * Each log call reopens the named file in append mode and writes one line; synchronization keeps
 * the lines of concurrent callers on one logger from interleaving.
 */
package LordaLin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends log entries to a file, one line each: level, source, text.
 */
public class ActivityLogger {
	private final String fileName;

	public ActivityLogger(String fileName) {
		this.fileName = fileName;
	}

	public synchronized void log(int level, LogSource source, String text) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName, true))) {
			out.println(level + " [" + source + "] " + text);
		}
	}
}
