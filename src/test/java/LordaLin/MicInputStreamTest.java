/*
 * Checks that MicInputStream passes a header block, a blank line and the wrapped data through
 * unchanged while digesting all of it with the algorithm chosen by number. It also checks how the
 * digest is formatted as a MIC header. At end of stream the class can also write MDN verification
 * data to a file.
 */
package LordaLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicInputStreamTest {
	/**
	 * Both arrays are indexed by algorithm number minus one, so numbers 1 to 6 pair a
	 * MessageDigest name with the name that appears in the MIC header.
	 */
	private static final String[] ALGORITHMS = { "SHA-1", "MD5", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
	private static final String[] NAMES = { "sha1", "md5", "sha-224", "sha-256", "sha-384", "sha-512" };

	// readAllBytes reads 0 bytes once its first 8 KB buffer is full
	private static byte[] readAll(InputStream in) throws Exception {
		byte[] all = in.readAllBytes();
		in.close();
		return all;
	}

	@Test
	void digestsHeaderBlockAndDataForEachAlgorithm() throws Exception {
		// The data spans many reads, so the digest has to accumulate across all of them.
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		for (int algorithm = 1; algorithm <= 6; algorithm++) {
			MicInputStream stream = new MicInputStream(new ByteArrayInputStream(data), "Content-Type: text/plain\r\n", algorithm);
			byte[] read = readAll(stream);

			MessageDigest expected = MessageDigest.getInstance(ALGORITHMS[algorithm - 1]);
			// The stream adds CRLF after the given header, so the expected digest covers the
			// header plus a blank line.
			byte[] header = "Content-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			expected.update(header);
			expected.update(data);
			byte[] digest = expected.digest();
			assertEquals(header.length + data.length, read.length);
			assertArrayEquals(digest, stream.getDigest(), NAMES[algorithm - 1]);
			String base64 = Base64.getEncoder().encodeToString(digest);
			assertEquals(base64, stream.getDigestBase64());
			// The header is the base64 digest, a comma and a space, the algorithm name and CRLF.
			assertEquals(base64 + ", " + NAMES[algorithm - 1] + "\r\n", stream.getMicHeader());
		}
	}

	@Test
	void noDigestForUnknownAlgorithmOrDisabledMd5() throws Exception {
		// Number 9 is outside 1 to 6, so the data still passes through but no digest is kept and
		// the MIC header is empty.
		MicInputStream none = new MicInputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), "", 9);
		assertEquals(2, readAll(none).length);
		assertNull(none.getDigest());
		assertEquals("", none.getMicHeader());

		// The flag is static and shared by the whole JVM, so it is reset in finally to let other
		// tests see MD5 enabled.
		Settings.md5Disabled = true;
		try {
			MicInputStream md5 = new MicInputStream(new ByteArrayInputStream(new byte[] { 1 }), "", 2);
			readAll(md5);
			assertNull(md5.getDigestBase64());
		} finally {
			Settings.md5Disabled = false;
		}
	}

	@Test
	void writesMdnVerificationDataAtEndOfStream(@TempDir Path dir) throws Exception {
		MicInputStream stream = new MicInputStream(new ByteArrayInputStream("body".getBytes()), "A: b\r\n\r\n", 4);
		// Number 4 is SHA-256, as the last assertion shows. The file named by the third argument
		// is created in the folder given as the first.
		stream.setMdnData(dir.toString(), "signed-receipt-protocol=optional", "mdn.xml", "custom");
		byte[] buf = new byte[3];
		// The three-byte buffer forces several reads, and the file is checked only after read has
		// returned -1.
		while (stream.read(buf) != -1) {
		}
		String written = Files.readString(dir.resolve("mdn.xml"));
		assertEquals("<AsyncMDNVerificationData>\n<OriginalContentMIC>" + stream.getMicHeader()
				+ "</OriginalContentMIC>\n<OriginalMDNOptions>signed-receipt-protocol=optional</OriginalMDNOptions>\n"
				+ "<CustomData>custom</CustomData>\n</AsyncMDNVerificationData>\n", written);
		assertTrue(stream.getMicHeader().endsWith(", sha-256\r\n"));
	}
}
