package lansaren.anvil.util.buffer;

import java.nio.ByteBuffer;

public final class BufferUtil {

    private BufferUtil() {
    }

    /**
     * A direct buffer of exactly capacity bytes whose first byte lies at a multiple of alignment (a power of two).
     */
    public static ByteBuffer allocateDirectAligned(final int capacity, final int alignment) {
        return ByteBuffer.allocateDirect(capacity + alignment)
                .alignedSlice(alignment)
                .limit(capacity)
                .slice();
    }

}
