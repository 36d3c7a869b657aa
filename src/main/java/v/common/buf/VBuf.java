package v.common.buf;

import java.nio.charset.Charset;

public interface VBuf<T> extends OutputDataView, InputDataView {
    /**
     * Booleans take one byte, 1 for true and 0 for false.
     */
    byte B_TURE = 1;
    byte B_FALSE = B_TURE - 1;

    /*-------------------- vbuf info --------------------*/
    /**
     * @return 当前可读长度
     */
    int remain();

    void markPos();

    void resetMark();

    /**
     * 重置读写位置、mark 和 capacity
     */
    void clear();

    int capacity();

    /**
     * 直接操作这个实现类，慎用！
     */
    T buf();

    /**
     * 返回当前 readPos 到 writePos 的数据
     */
    byte[] toArray();

    String toString(String charset);

    String toString(Charset charset);
}
