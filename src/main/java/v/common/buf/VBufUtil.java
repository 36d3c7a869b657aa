/*
 * Helpers for a variable-length signed number format, plus buffer allocation and stream wrappers
 * over a VBuf. The encoders write the high 7-bit groups first, each with the top bit set, and end
 * with a head byte whose top bit is clear. The decoders read bytes until that clear top bit and
 * rebuild the value, so both sides use only writeByte and readByte.
 */
package v.common.buf;

import java.nio.ByteBuffer;

public class VBufUtil {
    // 计算 number 窗口
    private static final long[] NUM_WINDOWS = {
            /*7bit*/ 63L, /*14*/ 8191L, /*21*/ 1048575L,
            /*28*/ 134217727L,
            /*35*/ 17179869183L, /*42*/ 2199023255551L,
            /*49*/ 281474976710655L,
            /*56*/ 36028797018963967L,
            /*63*/
            4611686018427387903L,
            /*64bit*/ Long.MAX_VALUE
    };

    /**
     * 变长number编码, 返回使用多少 byte 编码 <br>
     * 0xxxxxxx 意义码 <br>
     * 1xxxxxxx 1..7 <br>
     * ...8..14、15..21、...22..28、29..35、...36..42、43..49、...50..56、57..63 <br>
     */
    public static final int encodeNumber(int v, OutputDataView out) {
        boolean neg = false;
        if (v < 0) {
            // MIN_VALUE has no positive counterpart, so it is written as a lone byte 1: sign set,
            // magnitude 0, which the decoders map back to MIN_VALUE.
            if (v == Integer.MIN_VALUE) {// Integer.MIN_VALUE = -Integer.MIN_VALUE
                out.writeByte(1);
                return 1;
            }

            neg = true;
            v = -v;
        }

        /* 选定位窗口 */
        int windowIndex = 0;
        // Window i holds magnitudes up to 2^(6+7i)-1, e.g. 63 fits a lone head byte and 8191 fits
        // two bytes; the index plus one is the byte count.
        while (v > NUM_WINDOWS[windowIndex]) {// 超出窗口
            windowIndex++;
        }

        // Head byte: bit 0 is the sign, bits 1..6 are the low 6 bits of the magnitude, bit 7 is
        // clear. E.g. 100 falls in window 1, head is (36<<1) = 0x48, v>>>6 = 1 gives continuation
        // 0x81; the output is 0x81 0x48 and 2 is returned.
        byte headByte = (byte) ((neg ? 1 : 0) | ((v & 0b111111) << 1));
        v >>>= 6;// 清掉首6bit = 符号 + 意义码（一级）

        int pos = windowIndex * 7;// 7的倍数段位移
        while (pos > 0) {
            pos -= 7;
            out.writeByte((byte) (0b10000000 | ((v >> pos) & 0b1111111)));
        }
        out.writeByte(headByte);

        return windowIndex + 1;
    }

    /**
     * 变长number编码，可输出 0 = out.writeByte(0b00000000) <br>
     * 0xxxxxxx 意义码 <br>
     * 1xxxxxxx 1..7 <br>
     * ...8..14、15..21、...22..28、29..35、...36..42、43..49、...50..56、57..63 <br>
     */
    public static final int encodeNumber(long v, OutputDataView out) {
        boolean neg = false;
        if (v < 0) {
            if (v == Long.MIN_VALUE) {// Long.MIN_VALUE = -Long.MIN_VALUE
                out.writeByte(1);
                return 1;
            }

            neg = true;
            v = -v;
        }

        /* 选定位窗口 */
        int windowIndex = 0;
        while (v > NUM_WINDOWS[windowIndex]) {// 超出窗口
            windowIndex++;
        }

        byte headByte = (byte) ((neg ? 1 : 0) | ((v & 0b111111) << 1));
        v >>>= 6;// 清掉首6bit = 符号 + 意义码（一级）

        int pos = windowIndex * 7;// 7的倍数段位移
        while (pos > 0) {
            pos -= 7;
            out.writeByte((byte) (0b10000000 | ((v >> pos) & 0b1111111)));
        }
        out.writeByte(headByte);

        return windowIndex + 1;
    }

    /**
     * @see #encodeNumber(long, OutputDataView)
     */
    public static final long decodeNumber(InputDataView in) {
        long value = 0;
        byte b;
        // Continuation bytes have the top bit set, so they are negative as bytes; e.g. 0x81 0x48
        // gives value 1, then (1<<6)|36 = 100.
        while ((b = in.readByte()) < 0) { // b < 0
            value = (value << 7) | (b & 0b01111111);
        }
        value = (value << 6) | ((b >>> 1) & 0b111111);

        if ((b & 1) != 0) {// neg
            return value == 0 ? Long.MIN_VALUE : -value;
        } else {
            return value;
        }
    }

    public static final int decodeNumberInt(InputDataView in) {
        int value = 0;
        byte b;
        while ((b = in.readByte()) < 0) {
            value = (value << 7) | (b & 0b01111111);
        }
        value = (value << 6) | ((b >>> 1) & 0b111111);

        if ((b & 1) != 0) {// neg
            return value == 0 ? Integer.MIN_VALUE : -value;
        } else {
            return value;
        }
    }

    public static final ByteBuffer allocate(boolean isDirect, int capacity) {
        return isDirect ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    public static final VBufInputStream buildInput(VBuf<?> buf) {
        return new VBufInputStream(buf);
    }

    public static final VBufOutputStream buildOutput(VBuf<?> buf) {
        return new VBufOutputStream(buf);
    }
}
