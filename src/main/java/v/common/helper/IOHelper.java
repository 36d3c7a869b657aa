/*
 * Copies an input stream to an output stream through InputStream.transferTo.
 */
package v.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOHelper {

	/** 把 in 读到结束并写入 out, 两者都不关闭 */
	public static final void rw(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}
}
