/*
 * Reaches memory through Unsafe as a base object plus an offset. For a heap ByteBuffer the base is
 * its array; for a direct ByteBuffer or a raw address the base is null and the offset is absolute.
 * Each accessor adds its index to that offset and does not check it against capacity, so callers
 * must keep index plus length within capacity. The static block fetches Unsafe and the offset of
 * the Buffer address field once for all instances.
 */
package lansaren.anvil.util.buffer;

import lansaren.anvil.util.LangUtil;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * An AtomicBuffer over a raw address or a ByteBuffer, through sun.misc.Unsafe, in native byte order.
 */
public class UnsafeBuffer implements AtomicBuffer {

    public static final Unsafe UNSAFE;
    private static final long BUFFER_ADDRESS_OFFSET;

    static {
        try {
            // Unsafe is read from its private singleton field, which setAccessible makes readable.
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
            // Offset of java.nio.Buffer's address field, used to read a ByteBuffer's start
            // straight from the object.
            BUFFER_ADDRESS_OFFSET = UNSAFE.objectFieldOffset(java.nio.Buffer.class.getDeclaredField("address"));
        } catch (final Throwable e) {
            // Any failure here makes class initialization fail, so the class cannot be used at
            // all.
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Null after wrap(address, length) or the no-argument constructor.
     */
    private ByteBuffer byteBuffer;
    private Object base; // the array of a heap ByteBuffer, else null
    /**
     * Passed to Unsafe together with base: absolute for native memory, relative to the array for a
     * heap buffer.
     */
    private long address;
    private int capacity;

    /**
     * Wraps nothing until wrap is called; address and capacity stay 0.
     */
    public UnsafeBuffer() {
    }

    public UnsafeBuffer(final long address, final int length) {
        wrap(address, length);
    }

    /**
     * Uses the whole capacity whatever the position and limit are. Holding the ByteBuffer also
     * keeps its memory from being freed while this buffer uses it.
     */
    public UnsafeBuffer(final ByteBuffer buffer) {
        this.byteBuffer = buffer;
        // array() throws ReadOnlyBufferException for a read-only heap buffer.
        this.base = buffer.isDirect() ? null : buffer.array();
        // for a heap buffer the field holds the array offset of its first byte
        this.address = UNSAFE.getLong(buffer, BUFFER_ADDRESS_OFFSET);
        this.capacity = buffer.capacity();
    }

    /**
     * Reads the same field as the constructor, giving a direct buffer's native start address
     * without wrapping it.
     */
    public static long address(final ByteBuffer buffer) {
        return UNSAFE.getLong(buffer, BUFFER_ADDRESS_OFFSET);
    }

    @Override
    public void wrap(final long address, final int length) {
        // Clearing base makes Unsafe treat address as absolute native memory.
        this.byteBuffer = null;
        this.base = null;
        this.address = address;
        this.capacity = length;
    }

    @Override
    public long addressOffset() {
        return address;
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    public ByteBuffer byteBuffer() {
        return byteBuffer;
    }

    @Override
    public byte getByte(final int index) {
        // Index 0 is the region's first byte: with base null this reads address + index, and with
        // an array it reads that offset inside it.
        return UNSAFE.getByte(base, address + index);
    }

    @Override
    public int getInt(final int index) {
        return UNSAFE.getInt(base, address + index);
    }

    @Override
    public long getLong(final int index) {
        return UNSAFE.getLong(base, address + index);
    }

    @Override
    public void getBytes(final int index, final byte[] dst, final int dstOffset, final int length) {
        // The destination offset is shifted by the byte array base offset, as Unsafe addresses
        // array elements that way.
        UNSAFE.copyMemory(base, address + index, dst, Unsafe.ARRAY_BYTE_BASE_OFFSET + dstOffset, length);
    }

    @Override
    public void putByte(final int index, final byte value) {
        UNSAFE.putByte(base, address + index, value);
    }

    @Override
    public void putInt(final int index, final int value) {
        UNSAFE.putInt(base, address + index, value);
    }

    @Override
    public void putLong(final int index, final long value) {
        UNSAFE.putLong(base, address + index, value);
    }

    @Override
    public void putBytes(final int index, final Buffer src, final int srcIndex, final int length) {
        // Between two UnsafeBuffers a single bulk copy moves every byte, heap or native on either
        // side; any other Buffer is copied one byte at a time through getByte.
        if (src instanceof UnsafeBuffer) {
            final UnsafeBuffer source = (UnsafeBuffer) src;
            UNSAFE.copyMemory(source.base, source.address + srcIndex, base, address + index, length);
        } else {
            for (int i = 0; i < length; i++) {
                putByte(index + i, src.getByte(srcIndex + i));
            }
        }
    }

    @Override
    public void putBytes(final int index, final byte[] src, final int srcOffset, final int length) {
        UNSAFE.copyMemory(src, Unsafe.ARRAY_BYTE_BASE_OFFSET + srcOffset, base, address + index, length);
    }

    @Override
    public void setMemory(final int index, final int length, final byte value) {
        UNSAFE.setMemory(base, address + index, length, value);
    }

    @Override
    public int getIntVolatile(final int index) {
        // A volatile read sees the latest ordered or volatile write from another thread, such as a
        // length published with putIntOrdered.
        return UNSAFE.getIntVolatile(base, address + index);
    }

    @Override
    public long getLongVolatile(final int index) {
        return UNSAFE.getLongVolatile(base, address + index);
    }

    @Override
    public void putIntOrdered(final int index, final int value) {
        // An ordered write keeps earlier stores from moving after it, but it may reach other
        // threads slightly later than a volatile write would.
        UNSAFE.putOrderedInt(base, address + index, value);
    }

    @Override
    public void putLongOrdered(final int index, final long value) {
        UNSAFE.putOrderedLong(base, address + index, value);
    }

    @Override
    public long getAndAddLong(final int index, final long delta) {
        // Atomically adds delta and returns the old value: 100 plus 8 returns 100 and leaves 108.
        return UNSAFE.getAndAddLong(base, address + index, delta);
    }

}
