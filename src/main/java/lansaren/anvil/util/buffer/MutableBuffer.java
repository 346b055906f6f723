/*
 * Adds writes to Buffer: single values, byte copies from a Buffer or an array, and filling a range
 * with one byte.
 */
package lansaren.anvil.util.buffer;

public interface MutableBuffer extends Buffer {

    void putByte(int index, byte value);

    void putInt(int index, int value);

    void putLong(int index, long value);

    void putBytes(int index, Buffer src, int srcIndex, int length);

    void putBytes(int index, byte[] src, int srcOffset, int length);

    void setMemory(int index, int length, byte value);

}
