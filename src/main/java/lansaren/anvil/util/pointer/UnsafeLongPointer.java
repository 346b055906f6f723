/*
 * Exposes the long at one fixed offset of an AtomicBuffer. Besides the three access modes it
 * offers getAndAdd, and every method forwards to the buffer at that offset.
 */
package lansaren.anvil.util.pointer;

import lansaren.anvil.util.buffer.AtomicBuffer;

public final class UnsafeLongPointer implements LongPointer {

    private final AtomicBuffer buffer;
    private final int offset;

    public UnsafeLongPointer(final AtomicBuffer buffer, final int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    @Override
    public long getWeak() {
        return buffer.getLong(offset);
    }

    @Override
    public long getVolatile() {
        return buffer.getLongVolatile(offset);
    }

    @Override
    public void setOrdered(final long value) {
        buffer.putLongOrdered(offset, value);
    }

    /**
     * Read-modify-write at this offset in one buffer call, so no separate read and write are
     * needed.
     */
    public long getAndAdd(final long delta) {
        return buffer.getAndAddLong(offset, delta);
    }

}
