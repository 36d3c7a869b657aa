/*
 * Adapts a VBuf to OutputStream, so each written int goes to the buffer's writeByte.
 */
package v.common.buf;

import java.io.OutputStream;

public class VBufOutputStream extends OutputStream {
    protected final VBuf<?> buf;

    public VBufOutputStream(VBuf<?> buf) {
        this.buf = buf;
    }

    @Override
    public void write(int b) {
        buf.writeByte(b);
    }
}
