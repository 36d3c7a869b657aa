package v.common.buf;

import java.nio.ByteBuffer;

public interface InputDataView {
    /**
     * @return 最新buf读指针
     */
    int markReadPos();

    /**
     * @return 当前读指针
     */
    int readPos();

    /**
     * @return oldPos 读重置的旧值
     */
    int resetReadMark();

    /**
     * @return oldPos
     */
    int readPos(int readPos);

    /**
     * readFully(bs, 0, bs.length)
     */
    void readFully(byte[] bs);

    /**
     * 尽力读入(满读 or end).
     *
     * @throws RuntimeException 如果buf不够
     */
    void readFully(byte[] bs, int off, int len);

    /**
     * 尽力读出(只读出buf所有or bs.len)
     *
     * @return 0: bs.len为0; 1,2,3...: buf中实际取走的bytes.len; -1: buf为空
     */
    int read(byte[] bs);

    /**
     * 尽力读出(只读出buf所有or len)
     *
     * @return 0: len为0; 1,2,3...: buf中实际取走的bytes.len; -1: buf为空
     */
    int read(byte[] bs, int off, int len);

    /**
     * @return 0: 目标buf无剩余空间; 1,2,3...: 实际读出的长度; -1: buf为空
     */
    int read(ByteBuffer buf);

    boolean readBoolean();

    byte readByte();

    /**
     * Returns the byte as 0 to 255, so a stored -1 reads as 255.
     */
    int readUnsignedByte();

    short readShort();

    /**
     * Returns 0 to 65535, so a stored -1 reads as 65535.
     */
    int readUnsignedShort();

    int readInt();

    long readLong();

    /**
     * Reads a variable-length signed value, the counterpart of OutputDataView.writeNumber.
     */
    long readNumber();

    float readFloat();

    double readDouble();
}
