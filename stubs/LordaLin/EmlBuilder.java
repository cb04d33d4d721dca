package LordaLin;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the .eml writer of the MIME component the connector was written against: joins
 * header and message bytes into the bytes of one .eml file.
 */
public class EmlBuilder {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void append(byte[] data) {
		bytes.writeBytes(data);
	}

	public byte[] toBytes() {
		return bytes.toByteArray();
	}
}
