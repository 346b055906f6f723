package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalRecord;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.Buffer;

/**
 * Claims and writes records in an image, safe from many threads at once. Each call returns the
 * record's position, or one of the codes below.
 */
public final class JournalProducer {

    /**
     * The message can never be written: its type is negative or it is too long.
     */
    public static final long FAILED = -1;
    /**
     * Try again: the claim ran past the segment end, or past the window limit.
     */
    public static final long RETRY = -2;
    /**
     * The active segment's slot is not yet swapped to it.
     */
    public static final long SEGMENT_MISS = -3;

    private final JournalImage image;
    private final JournalSegment[] segments;
    private final int segmentSize;
    private final int segmentShift;
    private final int segmentIndexMask;
    private final int headerLength;
    private final int maxMessageLength;

    public JournalProducer(final JournalImage image) {
        this.image = image;
        this.segments = image.segments();
        this.segmentSize = image.segmentSize();
        this.segmentShift = image.segmentShift();
        this.segmentIndexMask = image.segmentIndexMask();
        this.headerLength = image.headerLength();
        this.maxMessageLength = JournalRecord.maxMessageLength(segmentSize);
    }

    public long claim(final int type, final int length, final JournalRecordClaim claim) {
        return claim(type, length, claim, Integer.MAX_VALUE);
    }

    /**
     * Claims space for a record that ends at most windowLimit bytes past the consumer position.
     */
    public long claim(final int type, final int length, final JournalRecordClaim claim, final int windowLimit) {
        if (type < 0 || length > maxMessageLength) {
            return FAILED;
        }

        final int activeSegment = image.activeSegmentPointer().getVolatile();
        final JournalSegment segment = segments[activeSegment & segmentIndexMask];
        final long tail = segment.tailPointer().getVolatile();
        if (Journal.tailSegment(tail) != activeSegment) {
            return SEGMENT_MISS;
        }

        final int recordLengthAligned = BitUtil.align(headerLength + length, headerLength);
        final long consumerPosition = image.consumerPositionPointer().getVolatile();
        if (Journal.position(tail, segmentShift, segmentSize) + recordLengthAligned - consumerPosition > windowLimit) {
            return RETRY;
        }

        final long claimedTail = segment.tailPointer().getAndAdd(recordLengthAligned);
        final int claimedSegment = Journal.tailSegment(claimedTail);
        final int offset = (int) claimedTail;
        if (offset + recordLengthAligned <= segmentSize) {
            if (claimedSegment != activeSegment) {
                // the slot was swapped on after the tail check: give the space back as padding
                JournalRecord.commit(segment.buffer(), offset, headerLength, JournalRecord.PADDING_TYPE, recordLengthAligned);
                return RETRY;
            }
            claim.wrap(segment.buffer(), offset, headerLength, type, length);
            return Journal.position(activeSegment, segmentShift) + offset;
        }

        if (offset <= segmentSize) {
            // this claim crossed the segment end: pad to it and move the producers on
            if (offset < segmentSize) {
                JournalRecord.commit(segment.buffer(), offset, headerLength, JournalRecord.PADDING_TYPE, segmentSize - offset);
            }
            image.activeSegmentPointer().setOrdered(claimedSegment + 1);
        }
        return RETRY;
    }

    public long write(final int type, final Buffer buffer, final int offset, final int length) {
        return write(type, buffer, offset, length, Integer.MAX_VALUE);
    }

    public long write(final int type, final Buffer buffer, final int offset, final int length, final int windowLimit) {
        final JournalRecordClaim claim = new JournalRecordClaim();
        final long position = claim(type, length, claim, windowLimit);
        if (position >= 0) {
            claim.buffer().putBytes(claim.messageOffset(), buffer, offset, length);
            claim.commit();
        }
        return position;
    }

}
