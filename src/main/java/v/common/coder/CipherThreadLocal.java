/*
 * Gives each thread its own Cipher, built from a fixed transformation, mode, key and optional
 * parameter spec. The Cipher is created lazily the first time that thread calls get(). Setup
 * failures therefore appear as a RuntimeException from get(), not from the constructor.
 */
package v.common.coder;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public final class CipherThreadLocal extends ThreadLocal<Cipher> {
	protected final String coder;
	protected final int mode;
	protected final AlgorithmParameterSpec ivSpec;
	protected final Key keySpec;

	public CipherThreadLocal(String coder, int mode, AlgorithmParameterSpec ivSpec, Key keySpec) {
		this.coder = coder;
		this.mode = mode;
		this.ivSpec = ivSpec;
		this.keySpec = keySpec;
	}

	@Override
	protected Cipher initialValue() {
		return createCipher(coder, mode, keySpec, ivSpec);
	}

	/**
	 * 创建一个加密解密器
	 * 
	 * @param coder
	 *            加解密算法
	 * @param mode
	 *            加密的方式 (加密：Cipher.ENCRYPT_MODE,解密：Cipher.DECRYPT_MODE)
	 * @param keySpec
	 *            密钥
	 * @param ivSpec
	 *            向量等的规范,可为null
	 */
	public static final Cipher createCipher(String coder, int mode, Key keySpec, AlgorithmParameterSpec ivSpec) {
		try {
			Cipher rc = Cipher.getInstance(coder);
			// A null spec takes the key-only init, which suits ECB and RSA transformations that
			// use no IV.
			if (ivSpec == null) {
				rc.init(mode, keySpec);
			} else {
				rc.init(mode, keySpec, ivSpec);
			}
			return rc;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
