/*
 * Byte buffer that keeps its own readPos and writePos over one ByteBuffer, so data can be appended
 * and consumed without flip calls. Every write first calls writeBufWithCheck, which may swap in a
 * larger ByteBuffer, then puts at writePos and advances it. Every read sets the ByteBuffer's limit
 * to writePos and its position to readPos, gets, then advances readPos. The ByteBuffer's own
 * position and limit are therefore scratch state, reset before each operation, and multi-byte
 * values follow its byte order.
 */
package v.common.buf;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.common.helper.NumberHelper;

public class SingleBufArray implements VBuf<ByteBuffer> {
    /**
     * Replaced by a larger buffer on growth, so a reference taken earlier from buf() can go stale.
     */
    protected ByteBuffer buf;
    protected int writePos;
    protected int readPos;
    protected int capacity;
    protected int writeMark;
    protected int readMark;
    /**
     * Growth step; zero, as the ByteBuffer-wrapping constructors set it, makes writes past
     * capacity throw instead of growing.
     */
    protected final int incCapacity;
    protected final boolean readOnly;

    public SingleBufArray() {
        this(false);
    }

    public SingleBufArray(boolean direct) {
        this(direct, 1 << 6, 1 << 6);
    }

    /**
     * Both capacity and incStep are raised to at least 0x20 (32); e.g. (false, 10, 0) gives a
     * 32-byte heap buffer that grows in steps of 32.
     */
    public SingleBufArray(boolean direct, int capacity, int incStep) {
        this(VBufUtil.allocate(direct, capacity > 0x20 ? capacity : 0x20),
                0, 0, incStep > 0x20 ? incStep : 0x20);
    }

    /**
     * Treats position..limit as already-written readable data (readPos = position, writePos =
     * limit); no growth step is set, so capacity is fixed.
     */
    public SingleBufArray(ByteBuffer buf) {
        this(buf, buf.position(), buf.limit());
    }

    public SingleBufArray(ByteBuffer buf, int readPos, int writePos) {
        this(buf, readPos, writePos, 0);
    }

    protected SingleBufArray(ByteBuffer buf, int readPos, int writePos, int incStep) {
        this.readOnly = buf.isReadOnly();
        this.buf = buf;
        this.capacity = buf.capacity();
        this.writePos = writePos;
        this.writeMark = this.writePos;
        this.readPos = readPos;
        this.readMark = this.readPos;
        this.incCapacity = incStep;
    }

    /**
     * @param newLen 添加的长度
     */
    protected ByteBuffer writeBufWithCheck(int newLen) {
        // A read-only wrapped buffer makes every write throw here, before any data is touched.
        if (readOnly) {
            throw new RuntimeException("buf read only.");
        }

        // Makes room for newLen bytes after writePos and returns the ByteBuffer positioned there;
        // writePos is not advanced, so each caller adds its length after the put.
        int maxPos = writePos + newLen;
        if (maxPos > capacity) {// 数组不够
            if (incCapacity <= 0) {
                throw new RuntimeException("buf write out of capacity.");
            }
            // Copies bytes 0..writePos, including ones already read, so readPos, writePos and the
            // marks stay valid in the new buffer; the new size is the old capacity plus
            // NumberHelper.cell(shortfall, incCapacity).
            ByteBuffer bufNew = VBufUtil.allocate(buf.isDirect(),
                    NumberHelper.cell(maxPos - capacity, incCapacity) + capacity);
            buf.limit(writePos).position(0);// 只复制已写入的部分
            bufNew.put(buf);
            buf = bufNew;
            capacity = buf.capacity();
        }

        // clear() lifts any limit left by an earlier read back to capacity, so the put is not cut
        // short.
        buf.clear().position(writePos);
        return buf;
    }

    @Override
    public void write(byte[] bs) {
        write(bs, 0, bs.length);
    }

    /**
     * 注意len=0
     */
    @Override
    public void write(byte[] bs, int off, int len) {
        writeBufWithCheck(len).put(bs, off, len);
        writePos += len;
    }

    @Override
    public void write(ByteBuffer buf) {
        // Consumes all remaining bytes of the source, advancing its position.
        int len = buf.remaining();
        writeBufWithCheck(len).put(buf);
        writePos += len;
    }

    @Override
    public void writeBoolean(boolean b) {
        writeBufWithCheck(1).put(b ? B_TURE : B_FALSE);
        writePos += 1;
    }

    @Override
    public void writeByte(int v) {
        writeBufWithCheck(1).put((byte) v);
        writePos += 1;
    }

    @Override
    public void writeShort(int v) {
        writeBufWithCheck(2).putShort((short) v);
        writePos += 2;
    }

    @Override
    public void writeInt(int v) {
        writeBufWithCheck(4).putInt(v);
        writePos += 4;
    }

    @Override
    public void writeLong(long v) {
        writeBufWithCheck(8).putLong(v);
        writePos += 8;
    }

    /**
     * @return 用了多少 bytes
     * @see VBufUtil#encodeNumber(long, OutputDataView)
     */
    @Override
    public int writeNumber(long v) {
        return VBufUtil.encodeNumber(v, this);
    }

    @Override
    public void writeFloat(float v) {
        writeInt(Float.floatToRawIntBits(v));
    }

    @Override
    public void writeDouble(double v) {
        writeLong(Double.doubleToRawLongBits(v));
    }

    protected ByteBuffer readBufWithCheck(int len) {
        // Checks that len bytes lie in readPos..writePos; the limit at writePos keeps gets out of
        // unwritten space. readPos is not advanced here.
        if (readPos + len <= writePos) {
            buf.limit(writePos).position(readPos);
            return buf;
        } else {
            throw new RuntimeException("buf is not enough.");
        }
    }

    @Override
    public void readFully(byte[] bs) {
        readFully(bs, 0, bs.length);
    }

    /**
     * 尝试读满 len
     */
    @Override
    public void readFully(byte[] bs, int off, int len) {
        // readBufWithCheck has already guaranteed len bytes, so the helper copies all of them or
        // the call has thrown.
        read(readBufWithCheck(len), bs, off, len);
    }

    /**
     * 尽力读出(只读出buf所有or bs.len)
     *
     * @return 0: bs.len为0; 1,2,3...: buf中实际取走的bytes.len; -1: buf为空
     */
    @Override
    public int read(byte[] bs) {
        return read(bs, 0, bs.length);
    }

    /**
     * 尽力读出(只读出buf所有or len)
     *
     * @return 0: len为0; 1,2,3...: buf中实际取走的bytes.len; -1: buf为空
     */
    @Override
    public int read(byte[] bs, int off, int len) {
        buf.limit(writePos).position(readPos);
        return read(buf, bs, off, len);
    }

    protected int read(ByteBuffer buf, byte[] bs, int off, int len) {
        // Example: with 3 bytes readable and len 10, len is capped to 3, 3 bytes are copied,
        // readPos grows by 3 and 3 is returned; with none readable it returns -1, and len 0
        // returns 0 first.
        if (len < 1) {
            return 0;
        }

        int rem = buf.remaining();
        if (rem < len) {
            len = rem;
        }
        if (len > 0) {
            buf.get(bs, off, len);
            readPos += len;
            return len;
        } else {
            return -1;
        }
    }

    /**
     * @return 0: 目标buf无剩余空间; 1,2,3...: 实际读出的长度; -1: buf为空
     */
    @Override
    public int read(ByteBuffer buf) {
        int len = buf.remaining();
        if (len < 1) {
            return 0;
        }
        int rem = remain();
        if (rem < len) {
            len = rem;
        }
        if (len > 0) {
            // Limit at readPos + len makes put copy exactly len bytes, capped by both the target's
            // free space and remain().
            this.buf.limit(readPos + len).position(readPos);
            buf.put(this.buf);
            readPos += len;
            return len;
        } else {
            return -1;
        }
    }

    @Override
    public boolean readBoolean() {
        byte b = readBufWithCheck(1).get();
        readPos += 1;
        // Any non-zero byte reads as true, not only B_TURE.
        return b != B_FALSE;
    }

    @Override
    public byte readByte() {
        byte b = readBufWithCheck(1).get();
        readPos += 1;
        return b;
    }

    @Override
    public int readUnsignedByte() {
        // Masking turns the sign-extended byte into 0..255; byte -1 becomes 255.
        return 0xFF & readByte();
    }

    @Override
    public short readShort() {
        short s = readBufWithCheck(2).getShort();
        readPos += 2;
        return s;
    }

    @Override
    public int readUnsignedShort() {
        return 0xFFFF & readShort();
    }

    @Override
    public int readInt() {
        int v = readBufWithCheck(4).getInt();
        readPos += 4;
        return v;
    }

    @Override
    public long readLong() {
        long v = readBufWithCheck(8).getLong();
        readPos += 8;
        return v;
    }

    @Override
    public long readNumber() {
        return VBufUtil.decodeNumber(this);
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public int remain() {
        return writePos - readPos;
    }

    @Override
    public int markWritePos() {
        return this.writeMark = this.writePos;
    }

    @Override
    public int writePos() {
        return writePos;
    }

    @Override
    public int resetWriteMark() {
        return writePos(writeMark);
    }

    @Override
    public int writePos(int writePos) {
        // Set without range checks; the other methods assume readPos <= writePos <= capacity.
        int oldPos = this.writePos;
        this.writePos = writePos;
        return oldPos;
    }

    @Override
    public int markReadPos() {
        return this.readMark = this.readPos;
    }

    @Override
    public int readPos() {
        return readPos;
    }

    @Override
    public int resetReadMark() {
        return readPos(readMark);
    }

    @Override
    public int readPos(int readPos) {
        int oldPos = this.readPos;
        this.readPos = readPos;
        return oldPos;
    }

    @Override
    public void markPos() {
        markWritePos();
        markReadPos();
    }

    @Override
    public void resetMark() {
        resetWriteMark();
        resetReadMark();
    }

    @Override
    public void clear() {
        // Only positions and marks are zeroed; the bytes stay and a grown buffer is kept, which is
        // why capacity is re-read.
        this.writeMark = this.readMark = this.readPos = this.writePos = 0;
        this.capacity = buf.capacity();
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public ByteBuffer buf() {
        // The readable window set here lasts only until the next operation resets position and
        // limit.
        buf.limit(writePos).position(readPos);
        return buf;
    }

    /**
     * 返回当前 readPos 到 writePos 的数据
     */
    @Override
    public byte[] toArray() {
        // read advances readPos, so remain() is 0 after this call.
        byte[] bs = new byte[remain()];
        read(bs);
        return bs;
    }

    @Override
    public String toString() {
        return toString(Charset.defaultCharset());
    }

    @Override
    public String toString(String charset) {
        return toString(Charset.forName(charset));
    }

    @Override
    public String toString(Charset charset) {
        // decode moves the ByteBuffer's position, but readPos is untouched, so the bytes stay
        // readable.
        return charset.decode(buf()).toString();
    }
}
