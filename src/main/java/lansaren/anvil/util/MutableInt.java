/*
 * An int box shared by reference: a set through one reference shows in every other reference's
 * get.
 */
package lansaren.anvil.util;

/**
 * A plain int holder, not thread-safe.
 */
public final class MutableInt {

    private int value;

    public MutableInt(final int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public void set(final int value) {
        this.value = value;
    }

}
