package lansaren.anvil.journal.image;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;

/**
 * A ring slot: the mapped segment and its tail in the meta.
 */
public final class JournalSegment {

    private final AtomicBuffer buffer;
    private final UnsafeLongPointer tailPointer;

    JournalSegment(final AtomicBuffer buffer, final UnsafeLongPointer tailPointer) {
        this.buffer = buffer;
        this.tailPointer = tailPointer;
    }

    public AtomicBuffer buffer() {
        return buffer;
    }

    public UnsafeLongPointer tailPointer() {
        return tailPointer;
    }

}
