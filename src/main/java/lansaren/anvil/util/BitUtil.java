package lansaren.anvil.util;

public final class BitUtil {

    /**
     * Rounds value up to a multiple of alignment, which must be a power of two.
     */
    public static int align(final int value, final int alignment) {
        return (value + alignment - 1) & -alignment;
    }

    public static String toHexString(final int value) {
        return Integer.toHexString(value);
    }

}
