/*
 * Presents the bytes from offset up to offset + size of a SeekableSource as an InputStream. Before
 * every read it seeks the source to this stream's own position, so where other code left the
 * source does not matter. skip only moves the position, clamped to the remaining bytes.
 */
package LordaLin;

import java.io.IOException;
import java.io.InputStream;

class RangeInputStream extends InputStream {
	SeekableSource source;
	long position, end;

	public RangeInputStream(SeekableSource source, long offset, long size) {
		this.source = source;

		this.position = offset;
		this.end = offset + size;
	}

	@Override
	public int available() {
		// Clamped because more than Integer.MAX_VALUE bytes can remain in a long range.
		return (int) Math.min(end - position, Integer.MAX_VALUE);
	}

	@Override
	public int read() throws IOException {
		if (position == end) {
			return -1;
		}

		source.seek(position++);
		return source.readByte() & 0xFF;
	}

	@Override
	public int read(byte[] buf, int index, int count) throws IOException {
		int read;

		// Requests are cut to the remaining length. For example, 5 bytes left and count 8 reads at
		// most 5, and when nothing is left this returns -1 as end of stream.
		if (count > (end - position)) {
			count = (int) (end - position);

			if (count == 0) {
				return -1;
			}
		}

		source.seek(position);
		read = source.read(buf, index, count);

		// The position advances only by the bytes actually read, so a -1 or 0 from the source
		// leaves it unchanged.
		if (read > 0) {
			position += read;
		}

		return read;
	}

	@Override
	public long skip(long skip) {
		// Negative skips become 0 and large ones stop at the range end, so the position never
		// leaves the range.
		if (skip < 0) {
			skip = 0;
		} else if (skip > (end - position)) {
			skip = (end - position);
		}

		position += skip;

		return skip;
	}
}
