/*
 * JUnit tests for SingleBufArray, a buffer with separate read and write positions. They check that
 * typed writes grow the storage and read back in order, and that reading past the end throws or
 * returns -1. They also check that a read-only ByteBuffer refuses writes and that clear keeps the
 * grown capacity. The variable-length number encoding must produce the expected byte counts, and
 * the stream adapters built by VBufUtil must carry DataOutput and DataInput data.
 */
package v.common.buf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class BufTest {

    @Test
    public void writesGrowAndReadBackInOrder() {
        SingleBufArray buf = new SingleBufArray();
        int first = buf.capacity();
        buf.writeInt(-7);
        buf.writeLong(1L << 40);
        buf.writeShort(-2);
        buf.writeBoolean(true);
        buf.writeFloat(1.5f);
        buf.writeDouble(-2.25);
        byte[] big = new byte[100];
        big[99] = 9;
        buf.write(big);
        // This only checks that capacity rose past its starting value, not by how much.
        assertTrue(buf.capacity() > first);

        assertEquals(-7, buf.readInt());
        assertEquals(1L << 40, buf.readLong());
        assertEquals(-2, buf.readShort());
        assertTrue(buf.readBoolean());
        assertEquals(1.5f, buf.readFloat());
        assertEquals(-2.25, buf.readDouble());
        byte[] back = new byte[100];
        buf.readFully(back);
        assertArrayEquals(big, back);
        assertEquals(0, buf.remain());
        // Once everything is consumed, the single-byte read throws with this exact message, while
        // the array read reports end of data as -1.
        assertEquals("buf is not enough.", assertThrows(RuntimeException.class, buf::readByte).getMessage());
        assertEquals(-1, buf.read(new byte[4]));
    }

    @Test
    public void unreadBytesAsTextAndArray() {
        SingleBufArray buf = new SingleBufArray();
        buf.write("xhé".getBytes(StandardCharsets.UTF_8));
        buf.readByte();
        assertArrayEquals("hé".getBytes(StandardCharsets.UTF_8), buf.toArray());
        // Setting the read position to 1 puts it just past 'x' however toArray left it; from there
        // "hé" is 3 bytes, because é takes two bytes in UTF-8.
        buf.readPos(1);
        assertEquals("hé", buf.toString(StandardCharsets.UTF_8));
        // toString did not advance the read position: three bytes still remain and the next one is
        // 'h'.
        assertEquals(3, buf.remain());
        assertEquals('h', buf.readByte());
    }

    @Test
    public void readOnlyBufferRefusesWrites() {
        SingleBufArray buf = new SingleBufArray(ByteBuffer.wrap(new byte[] { 0, 0, 0, 5 }).asReadOnlyBuffer());
        // The bytes {0, 0, 0, 5} read as 5, so ints are read most significant byte first.
        assertEquals(5, buf.readInt());
        assertEquals("buf read only.", assertThrows(RuntimeException.class, () -> buf.writeByte(1)).getMessage());
    }

    @Test
    public void clearAfterGrowingThenWriteAgain() {
        SingleBufArray buf = new SingleBufArray();
        buf.write(new byte[100]);
        int grown = buf.capacity();
        buf.clear();
        // clear resets the positions but keeps the grown storage, so the capacity is unchanged and
        // the next write starts at the front.
        assertEquals(grown, buf.capacity());
        buf.write(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, buf.toArray());

        // clear also works on a wrapped ByteBuffer: afterwards one int exactly fills its 4 bytes
        // and reads back.
        SingleBufArray wrapped = new SingleBufArray(ByteBuffer.allocate(4));
        wrapped.clear();
        wrapped.writeInt(7);
        assertEquals(7, wrapped.readInt());
    }

    @Test
    public void numbersRoundTripWithTheirLength() {
        long[] values = { 0, 63, -63, 64, -64, 8192, -8192, 123456789012345L, Long.MAX_VALUE, Long.MIN_VALUE };
        // Each length pairs with the value at the same index. 63 and -63 take 1 byte while 64 and
        // -64 take 2, and Long.MIN_VALUE is expected to take a single byte.
        int[] lengths = { 1, 1, 1, 2, 2, 3, 3, 7, 10, 1 };
        SingleBufArray buf = new SingleBufArray();
        for (int i = 0; i < values.length; i++) {
            int pos = buf.writePos();
            assertEquals(lengths[i], buf.writeNumber(values[i]), "length of " + values[i]);
            // The returned length must also equal how far writePos moved.
            assertEquals(lengths[i], buf.writePos() - pos);
            // Each value is read back right after its write, so the buffer is fully consumed at
            // the end of every iteration.
            assertEquals(values[i], buf.readNumber());
        }
        for (int v : new int[] { 0, 63, -64, 8192, -8192, Integer.MAX_VALUE, Integer.MIN_VALUE }) {
            int len = VBufUtil.encodeNumber(v, buf);
            // Because the first loop left nothing unread, the returned length must equal exactly
            // the bytes now remaining.
            assertEquals(len, buf.remain());
            assertEquals(v, VBufUtil.decodeNumberInt(buf));
        }
    }

    @Test
    public void streamsOverTheBuffer() throws Exception {
        SingleBufArray buf = new SingleBufArray();
        // One buffer backs both streams: what the DataOutputStream writes is what the
        // DataInputStream reads back.
        DataOutputStream out = new DataOutputStream(VBufUtil.buildOutput(buf));
        out.writeUTF("vé");
        out.writeInt(42);
        DataInputStream in = new DataInputStream(VBufUtil.buildInput(buf));
        assertEquals("vé", in.readUTF());
        assertEquals(42, in.readInt());
        // Once the string and the int are consumed, the input stream reports end of data as -1.
        assertEquals(-1, in.read());
    }
}
