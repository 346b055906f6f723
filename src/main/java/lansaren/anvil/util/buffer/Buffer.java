package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

/**
 * Read access to a region of memory, in native byte order.
 */
public interface Buffer {

    int capacity();

    /**
     * The wrapped ByteBuffer, or null when the buffer wraps a raw address.
     */
    ByteBuffer byteBuffer();

    byte getByte(int index);

    int getInt(int index);

    long getLong(int index);

    void getBytes(int index, byte[] dst, int dstOffset, int length);

}
