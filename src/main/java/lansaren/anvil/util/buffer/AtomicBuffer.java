package lansaren.anvil.util.buffer;

/**
 * A buffer with ordered, volatile and atomic access that can be moved onto another address.
 */
public interface AtomicBuffer extends MutableBuffer {

    void wrap(long address, int length);

    /**
     * The address of the first byte, 0 when nothing is wrapped.
     */
    long addressOffset();

    int getIntVolatile(int index);

    long getLongVolatile(int index);

    void putIntOrdered(int index, int value);

    void putLongOrdered(int index, long value);

    long getAndAddLong(int index, long delta);

}
