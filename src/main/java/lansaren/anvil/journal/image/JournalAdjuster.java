package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.buffer.AtomicBuffer;

/**
 * Makes the producer side of an image match its consumer position before any runner starts, so
 * that nothing half-written after an unclean stop is read as a record.
 */
public final class JournalAdjuster {

    private JournalAdjuster() {
    }

    public static void adjust(final JournalImage image) {
        final int segmentShift = image.segmentShift();
        final int segmentSize = image.segmentSize();
        final long consumerPosition = image.consumerPositionPointer().getVolatile();
        final int consumerSegment = Journal.segment(consumerPosition, segmentShift);
        final int consumerOffset = Journal.segmentOffset(consumerPosition, segmentSize - 1);
        final int ringEnd = image.dirtySegmentPointer().getVolatile() + image.segmentCount();

        for (int segment = consumerSegment; segment < ringEnd; segment++) {
            final JournalSegment slot = image.segments()[segment & image.segmentIndexMask()];
            final int offset = segment == consumerSegment ? consumerOffset : 0;
            final AtomicBuffer buffer = slot.buffer();
            buffer.setMemory(offset, segmentSize - offset, (byte) 0);
            slot.tailPointer().setOrdered(Journal.segmentTail(segment, offset));
        }

        image.activeSegmentPointer().setOrdered(consumerSegment);
    }

}
