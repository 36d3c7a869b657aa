/*
 * Encrypts and decrypts byte arrays with AES under one key. It uses ECB mode when no IV is given
 * and CBC mode when one is. Each direction holds a CipherThreadLocal, so each thread works on its
 * own Cipher and calls on different threads never share cipher state. The encode and decode
 * methods run doFinal on the calling thread's cipher and rethrow any failure as RuntimeException.
 * The 64 variants add Base64 conversion on the output or the input.
 */
package v.common.coder;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import v.common.io.BytesOutputStream;

public class Aes128Coder {

	/**
	 * AES/CBC/PKCS5Padding
	 */
	public static final String AES_CBC_PKCS5PAD = "AES/CBC/PKCS5Padding";

	/**
	 * AES/ECB/PKCS5Padding
	 */
	public static final String AES_ECB_PKCS5PAD = "AES/ECB/PKCS5Padding";

	/**
	 * Both thread-locals hold the same key and IV specs and differ only in mode, so anything
	 * encode produces can be read back by decode on any thread.
	 */
	protected final CipherThreadLocal encrypts;
	protected final CipherThreadLocal decrypts;

	/**
	 * 创建一个AES 128位加密算法的加密解密器
	 * 
	 * @param key
	 *            密钥字节数组 (16个字节)
	 */
	public Aes128Coder(byte[] key) {
		this(AES_ECB_PKCS5PAD, key, null);
	}

	/**
	 * 创建一个AES 128位加密算法的加密解密器
	 * 
	 * @param key
	 *            密钥字节数组 (16个字节)
	 * @param iv
	 *            向量字节数组 (16个字节)
	 */
	public Aes128Coder(byte[] key, byte[] iv) {
		this(AES_CBC_PKCS5PAD, key, iv);
	}

	/**
	 * 创建一个AES 128位加密算法的加密解密器
	 * 
	 * @param coder
	 *            加解密算法
	 * @param key
	 *            密钥字节数组(16个字节)
	 * @param iv
	 *            向量字节数组 (16个字节)
	 */
	private Aes128Coder(String coder, byte[] key, byte[] iv) {
		// Key bytes are not checked here; an unusable key only shows up as a RuntimeException from
		// createCipher when a thread first calls get().
		Key keySpec = new SecretKeySpec(key, "AES");
		AlgorithmParameterSpec ivSpec = null;
		if (iv != null) {
			ivSpec = new IvParameterSpec(iv);
		}

		this.encrypts = new CipherThreadLocal(coder, Cipher.ENCRYPT_MODE, ivSpec, keySpec);
		this.decrypts = new CipherThreadLocal(coder, Cipher.DECRYPT_MODE, ivSpec, keySpec);
	}

	/**
	 * 获取加密器
	 */
	public Cipher getEncoder() {
		return encrypts.get();
	}

	/**
	 * 获取解密器
	 */
	public Cipher getDecoder() {
		return decrypts.get();
	}

	/**
	 * 加密
	 */
	public byte[] encode(byte[] data) {
		try {
			// doFinal returns the cipher to its initialized state, so the same per-thread instance
			// can serve the next call with the same key and IV.
			return encrypts.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 加密并base64编码
	 */
	public String encode64(byte[] data) {
		return Base64Coder.encode(encode(data));
	}

	/**
	 * 解密
	 */
	public byte[] decode(byte[] data) {
		try {
			return decrypts.get().doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * base64解码并解密
	 */
	public byte[] decode64(String str) {
		try {
			BytesOutputStream bos = Base64Coder.decode(str);
			// Only the first size() bytes of the stream's buffer hold decoded data, so the length
			// is passed explicitly rather than using the whole array.
			return decrypts.get().doFinal(bos.buf(), 0, bos.size());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
