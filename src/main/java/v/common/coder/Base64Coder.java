/*
 * Wraps the JDK Base64 codec. encode returns standard Base64 text, and decode returns a
 * BytesOutputStream sized to, and filled with, the decoded bytes.
 */
package v.common.coder;

import java.util.Base64;

import v.common.io.BytesOutputStream;

public final class Base64Coder {

	public static final String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static final BytesOutputStream decode(String str) {
		byte[] data = Base64.getDecoder().decode(str);
		BytesOutputStream out = new BytesOutputStream(data.length);
		out.write(data, 0, data.length);
		return out;
	}
}
