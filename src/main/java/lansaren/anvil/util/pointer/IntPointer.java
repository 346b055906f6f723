package lansaren.anvil.util.pointer;

/**
 * An int field at a fixed place in memory.
 */
public interface IntPointer {

    int getWeak();

    int getVolatile();

    void setOrdered(int value);

}
