/*
 * Reads a file opened read-only at any position by passing each call to RandomAccessFile; the
 * caller must close it.
 */
package LordaLin;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read at any position.
 */
public class SeekableSource {
	private final RandomAccessFile file;

	public SeekableSource(String path) throws IOException {
		// A missing file fails here with a FileNotFoundException.
		file = new RandomAccessFile(path, "r");
	}

	/** Moves to the given position. */
	public void seek(long position) throws IOException {
		file.seek(position);
	}

	/** Reads one signed byte; an EOFException at the end. */
	public int readByte() throws IOException {
		return file.readByte();
	}

	/** Reads up to count bytes into buf at index. */
	public int read(byte[] buf, int index, int count) throws IOException {
		// Returns the count actually read, which can be fewer than asked, and -1 at the end of the
		// file.
		return file.read(buf, index, count);
	}

	public void close() throws IOException {
		file.close();
	}
}
