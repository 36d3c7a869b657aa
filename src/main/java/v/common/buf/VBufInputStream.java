/*
 * Adapts a VBuf to InputStream, reading one unsigned byte per call until the buffer has nothing
 * left to read.
 */
package v.common.buf;

import java.io.InputStream;

public class VBufInputStream extends InputStream {
    protected final VBuf<?> buf;

    public VBufInputStream(VBuf<?> buf) {
        this.buf = buf;
    }

    /**
     * @return -1: buf为空
     */
    @Override
    public int read() {
        return buf.remain() > 0 ? buf.readUnsignedByte() : -1;
    }
}
