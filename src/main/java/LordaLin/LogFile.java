/*
 * Each write reopens the file in append mode and adds one tab-separated line of local time, level
 * and formatted text. forName yields null for an empty name, so callers must check before writing.
 */
package LordaLin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

/**
 * A log file that lines are appended to, each with its time and level.
 */
public class LogFile {
	private final String fileName;

	private LogFile(String fileName) {
		this.fileName = fileName;
	}

	/** @return the log file of that name, or null when no name is given */
	public static LogFile forName(String fileName) {
		return StringUtil.isEmpty(fileName) ? null : new LogFile(fileName);
	}

	/** Appends one line: the pattern with {0}, {1}, ... filled in from args. */
	public synchronized void write(int level, String pattern, String[] args) throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileWriter(fileName, true))) {
			// LocalDateTime.toString gives ISO-8601 local time without a zone.
			writer.println(LocalDateTime.now() + "\t" + level + "\t" + StringUtil.format(pattern, args));
		}
	}
}
