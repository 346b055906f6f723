package lansaren.anvil.util.pointer;

/**
 * A long field at a fixed place in memory.
 */
public interface LongPointer {

    long getWeak();

    long getVolatile();

    void setOrdered(long value);

}
