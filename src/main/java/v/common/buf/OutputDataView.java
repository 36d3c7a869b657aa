/*
 * Write side of a byte buffer: a write position with a mark that can be set and restored, plus
 * writes of raw bytes, fixed-width primitives and variable-length numbers.
 */
package v.common.buf;

import java.nio.ByteBuffer;

public interface OutputDataView {
    int markWritePos();

    int writePos();

    int resetWriteMark();

    int writePos(int writePos);

    void write(byte[] bytes);

    void write(byte[] bytes, int offset, int length);

    void write(ByteBuffer bytes);

    void writeBoolean(boolean b);

    void writeByte(int v);

    void writeShort(int v);

    void writeInt(int v);

    void writeLong(long v);

    int writeNumber(long v);

    void writeFloat(float v);

    void writeDouble(double v);
}
