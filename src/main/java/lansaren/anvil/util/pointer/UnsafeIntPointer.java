/*
 * Exposes the int at one fixed offset of an AtomicBuffer. Each access mode forwards to the
 * buffer's matching method at that offset.
 */
package lansaren.anvil.util.pointer;

import lansaren.anvil.util.buffer.AtomicBuffer;

public final class UnsafeIntPointer implements IntPointer {

    private final AtomicBuffer buffer;
    /**
     * Byte offset into buffer, fixed for the life of this pointer.
     */
    private final int offset;

    public UnsafeIntPointer(final AtomicBuffer buffer, final int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public int getWeak() {
        return buffer.getInt(offset);
    }

    @Override
    public int getVolatile() {
        return buffer.getIntVolatile(offset);
    }

    @Override
    public void setOrdered(final int value) {
        buffer.putIntOrdered(offset, value);
    }
}
