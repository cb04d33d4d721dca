/*
 * Wraps one MessageDigest: init clears it, update and updateRange add bytes in order, and finish
 * returns the hash and resets the digest for the next message.
 */
package LordaLin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest by algorithm name, such as "md5", "sha1" or "sha-256".
 */
public class Digester {
	private final MessageDigest digest;

	public Digester(String algorithm) throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance(algorithm);
	}

	public void init() {
		digest.reset();
	}

	public void update(byte[] data) {
		digest.update(data);
	}

	public void updateRange(byte[] data, int start, int count) {
		digest.update(data, start, count);
	}

	public byte[] finish() {
		return digest.digest();
	}
}
