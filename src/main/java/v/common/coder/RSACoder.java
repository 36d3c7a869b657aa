/*
 * Wraps an RSA key for encryption and decryption in both directions. Public-key operations are
 * always available; private-key operations work only when a private key was supplied. build reads
 * a PEM-style text file and Base64-decodes its body. It then makes the public key either directly
 * or from a private key's modulus and public exponent. Each key and mode pair gets its own
 * CipherThreadLocal, so every thread uses its own Cipher. doFinal failures are rethrown as
 * RuntimeException.
 */
package v.common.coder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import v.common.io.BytesOutputStream;

/**
 * <pre>
 * PKCS#1                : RSAEncryption ::=  RSA/ECB/PKCS1Padding
 * PKCS#1 v1.5           : RSAES-PKCS1-v1_5 ::= RSA/ECB/PKCS1Padding
 * PKCS#1 v2.0           : RSAES-OAEP ::= RSA/ECB/OAEPWithSHA1AndMGF1Padding
 * PKCS#1 v2.1           : RSAES-OAEP ::= RSA/ECB/OAEPWithSHA256AndMGF1Padding
 * </pre>
 */
public class RSACoder {

	/**
	 * 加解密模式
	 * 使用 1024位密钥 每次能加密解密的字节长度为 117,结果为128位字节,RSA/ECB/PKCS1Padding
	 */
	public static enum RSAType {
		/**
		 * Each constant holds the full transformation passed to Cipher.getInstance. doFinal
		 * handles one block with no chunking, so input must fit the padding's limit for the key
		 * size: with a 1024-bit key, OAEP with SHA-1 takes at most 128-2*20-2 = 86 bytes.
		 */
		PKCS1Padding("RSA/ECB/PKCS1Padding"), OAEPWithSHA1AndMGF1Padding("RSA/ECB/OAEPWithSHA-1AndMGF1Padding"), OAEPWithSHA256AndMGF1Padding(
				"RSA/ECB/OAEPWithSHA-256AndMGF1Padding");

		public final String coder;

		private RSAType(String coder) {
			this.coder = coder;
		}
	}

	/**
	 * The key type comes from lines starting with "--", and the last such line wins. For
	 * "-----BEGIN PUBLIC KEY-----" ... "-----END PUBLIC KEY-----" both lines say PUBLIC, so the
	 * body is read as X.509. Any header without PUBLIC or public selects the PKCS#8 private key
	 * path.
	 */
	public static final RSACoder build(File keyFile) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		BufferedReader reader = new BufferedReader(new FileReader(keyFile));

		// The file length is only a capacity hint; the body is shorter because headers and line
		// breaks are left out.
		StringBuilder key = new StringBuilder((int) keyFile.length());
		boolean isPublicKey = false;
		String line = reader.readLine();
		while (line != null) {
			if (line.startsWith("--")) {
				// 以---开头的一般为key的描述
				isPublicKey = line.contains("PUBLIC") || line.contains("public");
			} else {
				key.append(line); // 其他行的为key的内容
			}
			line = reader.readLine();
		}
		reader.close();
		BytesOutputStream buffer = Base64Coder.decode(key.toString());

		KeyFactory keyFatory = KeyFactory.getInstance("RSA");

		if (isPublicKey) {
			PublicKey publicKey = keyFatory.generatePublic(new X509EncodedKeySpec(buffer.toByteArray()));
			return new RSACoder(publicKey, null);
		} else {
			// The cast expects a CRT private key. That form carries the modulus and public
			// exponent, so the matching public key is rebuilt from them and no separate public key
			// file is needed.
			RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyFatory.generatePrivate(new PKCS8EncodedKeySpec(buffer.toByteArray()));
			PublicKey publicKey = keyFatory.generatePublic(new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
			return new RSACoder(publicKey, privateKey);
		}
	}

	protected final PublicKey publicKey;
	protected final PrivateKey privateKey;
	protected final CipherThreadLocal pubEncoderTL;
	protected final CipherThreadLocal pubDecoderTL;
	protected final CipherThreadLocal priEncoderTL;
	protected final CipherThreadLocal priDecoderTL;

	public RSACoder(PublicKey publicKey, PrivateKey privateKey) {
		this(RSAType.PKCS1Padding, publicKey, privateKey);
	}

	public RSACoder(RSAType type, PublicKey publicKey, PrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;

		this.pubEncoderTL = new CipherThreadLocal(type.coder, Cipher.ENCRYPT_MODE, null, publicKey);
		// The public decrypt cipher reverses priEncode and the private decrypt cipher reverses
		// pubEncode; both sides must use the same RSAType.
		this.pubDecoderTL = new CipherThreadLocal(type.coder, Cipher.DECRYPT_MODE, null, publicKey);

		// Without a private key, both private thread-locals stay null. getPriEncoder,
		// getPriDecoder, priEncode, priDecode, priEncode64 and priDecode64 therefore need
		// hasPrivateKey() to return true first.
		if (privateKey == null) {
			this.priEncoderTL = null;
			this.priDecoderTL = null;
		} else {
			this.priEncoderTL = new CipherThreadLocal(type.coder, Cipher.ENCRYPT_MODE, null, privateKey);
			this.priDecoderTL = new CipherThreadLocal(type.coder, Cipher.DECRYPT_MODE, null, privateKey);
		}
	}

	public boolean hasPrivateKey() {
		return privateKey != null;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Cipher getPubEncoder() {
		return pubEncoderTL.get();
	}

	public Cipher getPubDecoder() {
		return pubDecoderTL.get();
	}

	public Cipher getPriEncoder() {
		return priEncoderTL.get();
	}

	public Cipher getPriDecoder() {
		return priDecoderTL.get();
	}

	public byte[] pubEncode(byte[] data) {
		try {
			return pubEncoderTL.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] pubDecode(byte[] data) {
		try {
			return pubDecoderTL.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] priEncode(byte[] data) {
		try {
			return priEncoderTL.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] priDecode(byte[] data) {
		try {
			return priDecoderTL.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String priEncode64(byte[] data) {
		return Base64Coder.encode(priEncode(data));
	}

	public String pubEncode64(byte[] data) {
		return Base64Coder.encode(pubEncode(data));
	}

	public byte[] priDecode64(String str) {
		// Base64 decoding runs outside the try, so whatever it throws passes through unwrapped;
		// only doFinal failures are wrapped.
		BytesOutputStream bos = Base64Coder.decode(str);
		try {
			// Only the first size() bytes of the buffer are decoded data, so the explicit length
			// keeps trailing buffer space out of the ciphertext.
			return priDecoderTL.get().doFinal(bos.buf(), 0, bos.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] pubDecode64(String str) {
		BytesOutputStream bos = Base64Coder.decode(str);
		try {
			return pubDecoderTL.get().doFinal(bos.buf(), 0, bos.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
