/*
 * JUnit tests for the Aes128Coder and RSACoder encryption wrappers. AES is run without and with an
 * IV, checking raw and Base64 round trips, that the ciphertext hides the plaintext word and that a
 * wrong key throws. RSA coders are built from PEM files written to a temporary folder, and data is
 * round-tripped in both key directions.
 */
package v.common.coder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CoderTest {

	/**
	 * Both strings are 16 ASCII characters, so each gives 16 bytes, an AES-128 key size; IV also
	 * serves as the wrong key later.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] DATA = "some secret text, longer than one block".getBytes(StandardCharsets.UTF_8);

	@Test
	public void aesRoundTripsInEcbAndCbc() {
		for (Aes128Coder coder : new Aes128Coder[] { new Aes128Coder(KEY), new Aes128Coder(KEY, IV) }) {
			byte[] secret = coder.encode(DATA);
			// ISO-8859-1 maps each byte to one char, so the search scans the raw ciphertext bytes.
			assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("secret"));
			assertArrayEquals(DATA, coder.decode(secret));
			assertArrayEquals(DATA, coder.decode64(coder.encode64(DATA)));
		}
		// With the same key, adding an IV must change the ciphertext, which tells the two modes
		// apart.
		assertNotEquals(new Aes128Coder(KEY).encode64(DATA), new Aes128Coder(KEY, IV).encode64(DATA));
	}

	@Test
	public void aesWithAnotherKeyFails() {
		byte[] secret = new Aes128Coder(KEY).encode(DATA);
		// Decrypting under a different key must surface as a RuntimeException.
		assertThrows(RuntimeException.class, () -> new Aes128Coder(IV).decode(secret));
	}

	@Test
	public void rsaFromPemFiles(@TempDir File dir) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSACoder pub = RSACoder.build(pem(dir, "PUBLIC KEY", pair.getPublic().getEncoded()));
		RSACoder pri = RSACoder.build(pem(dir, "PRIVATE KEY", pair.getPrivate().getEncoded()));
		// Only the coder built from the private-key file reports having a private key.
		assertFalse(pub.hasPrivateKey());
		assertTrue(pri.hasPrivateKey());

		// Data encrypted with one key is decrypted with the other, public to private here and
		// private to public on the next line.
		assertArrayEquals(DATA, pri.priDecode(pub.pubEncode(DATA)));
		assertArrayEquals(DATA, pub.pubDecode(pri.priEncode(DATA)));
		assertArrayEquals(DATA, pri.priDecode64(pub.pubEncode64(DATA)));
		assertArrayEquals(DATA, pub.pubDecode64(pri.priEncode64(DATA)));
	}

	private static File pem(File dir, String type, byte[] key) throws Exception {
		// Spaces become underscores in the file name, for example PUBLIC_KEY.pem.
		File file = new File(dir, type.replace(' ', '_') + ".pem");
		// The MIME encoder breaks the Base64 body into 64-character lines separated by \n, the
		// usual PEM layout.
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(key);
		Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
		return file;
	}
}
