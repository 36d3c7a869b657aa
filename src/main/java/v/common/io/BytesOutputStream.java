/*
 * A ByteArrayOutputStream that exposes its internal array and can replay the bytes written so far
 * as an input stream over that same array.
 */
package v.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BytesOutputStream extends ByteArrayOutputStream {

	public BytesOutputStream(int size) {
		super(size);
	}

	/** 底层数组, 有效长度为 size() */
	public byte[] buf() {
		return buf;
	}

	/** 读取已写入数据的输入流 */
	public InputStream toInput() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}
