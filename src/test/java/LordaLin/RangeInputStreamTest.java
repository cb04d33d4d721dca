package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RangeInputStreamTest {
	@Test
	void readsOnlyTheRangeOfTheFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("data.bin");
		Files.write(file, "0123456789abcdef".getBytes());
		SeekableSource source = new SeekableSource(file.toString());
		try {
			RangeInputStream stream = new RangeInputStream(source, 4, 8);
			assertEquals(8, stream.available());
			assertEquals('4', stream.read());
			byte[] buf = new byte[10];
			assertEquals(3, stream.read(buf, 0, 3));
			assertEquals("567", new String(buf, 0, 3));
			assertEquals(2, stream.skip(2));
			assertEquals(2, stream.read(buf, 0, 10));
			assertEquals("ab", new String(buf, 0, 2));
			assertEquals(-1, stream.read(buf, 0, 10));
			assertEquals(-1, stream.read());

			RangeInputStream other = new RangeInputStream(source, 2, 3);
			assertEquals(0, other.skip(-5));
			assertEquals(3, other.skip(10));
			assertEquals(-1, other.read());

			// a range past the end of the file ends at the end of the file
			RangeInputStream past = new RangeInputStream(source, 15, 2);
			assertEquals('f', past.read());
			assertThrows(EOFException.class, past::read);
		} finally {
			source.close();
		}
	}
}
