/*
 * Opens a journal that already exists. It maps the meta, checks the layout without the producer
 * checks, then maps each segment of the current ring, starting at the dirty segment, out of its
 * partition data file into a slot. Slots are indexed by the segment number masked with
 * segmentCount - 1. Each slot's tail pointer addresses that slot's entry in the meta, so
 * producers, the adjuster and consumers share their state through the mapped meta. A failure while
 * opening unmaps whatever was already mapped and rethrows.
 */
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalRecord;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.io.IoUtil;
import lansaren.anvil.util.pointer.UnsafeIntPointer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A live journal: the meta and one mapped segment per ring slot, over segments
 * [dirty, dirty + segmentCount - 1] of a journal that a JournalWriter made and closed.
 */
public final class JournalImage implements AutoCloseable {

    private final Path directory;
    private final AtomicBuffer meta;
    private final JournalSegment[] segments;

    private final UnsafeIntPointer dirtySegmentPointer;
    private final UnsafeIntPointer activeSegmentPointer;
    private final UnsafeLongPointer consumerPositionPointer;

    private final int segmentCount;
    private final int segmentSize;
    private final int segmentShift;
    private final long partitionSize;
    private final int headerLength;
    @Timestamp
    private final long creationTime;

    public JournalImage(final Path directory) {
        final AtomicBuffer meta = IoUtil.mapExistingFile(Journal.metaFile(directory));
        this.directory = directory;
        this.meta = meta;
        this.segmentCount = Journal.segmentCount(meta);
        // The count is read before verifyMeta, so Math.max keeps a negative count from a broken
        // meta from failing the array allocation; the array then exists for close when verifyMeta
        // throws.
        this.segments = new JournalSegment[Math.max(segmentCount, 0)];
        try {
            Journal.verifyMeta(meta, false);

            this.segmentSize = Journal.segmentSize(meta);
            this.segmentShift = Journal.segmentShift(segmentSize);
            this.partitionSize = Journal.partitionSize(meta);
            this.headerLength = JournalRecord.headerLength(Journal.flags(meta));
            this.creationTime = Journal.creationTime(meta);

            this.dirtySegmentPointer = new UnsafeIntPointer(meta, Journal.dirtySegmentOffset());
            this.activeSegmentPointer = new UnsafeIntPointer(meta, Journal.activeSegmentOffset());
            this.consumerPositionPointer = new UnsafeLongPointer(meta, Journal.consumerPositionOffset());

            // The ring covers dirty up to dirty + segmentCount - 1: with dirty 6 and 4 slots,
            // segments 6 to 9 go into slots 2, 3, 0 and 1.
            final int dirty = dirtySegmentPointer.getVolatile();
            for (int segment = dirty; segment < dirty + segmentCount; segment++) {
                final long position = Journal.position(segment, segmentShift);
                // With 4 KiB segments and 64 KiB partitions, segment 17 starts at position 69632
                // and is mapped from journal-1.data at offset 4096.
                final Path file = Journal.dataFile(directory, Journal.partition(position, partitionShift()));
                // Opened without a create option, so the data file must already exist.
                final FileChannel channel = IoUtil.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
                try {
                    final long address = IoUtil.map(channel, Journal.partitionOffset(position, partitionMask()), segmentSize);
                    final int index = segment & segmentIndexMask();
                    segments[index] = new JournalSegment(new UnsafeBuffer(address, segmentSize),
                            new UnsafeLongPointer(meta, Journal.segmentTailOffset(index)));
                } finally {
                    // The channel closes right after mapping; the segment's buffer keeps the
                    // mapping until close.
                    CloseHelper.close(channel);
                }
            }
        } catch (final Throwable e) {
            // close skips slots that are still null, so a partly built image unmaps only what it
            // mapped.
            close();
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public Path directory() {
        return directory;
    }

    public int segmentCount() {
        return segmentCount;
    }

    public int segmentSize() {
        return segmentSize;
    }

    public int segmentShift() {
        return segmentShift;
    }

    public int segmentIndexMask() {
        return segmentCount - 1;
    }

    public long partitionSize() {
        return partitionSize;
    }

    public long partitionMask() {
        return Journal.partitionMask(partitionSize);
    }

    public int partitionShift() {
        return Journal.partitionShift(partitionSize);
    }

    public int headerLength() {
        return headerLength;
    }

    @Timestamp
    public long creationTime() {
        return creationTime;
    }

    /**
     * The most that producers may run ahead of the consumer: the ring less the segment in use.
     */
    public int maxWindowLength() {
        // Example: 4 slots of 4096 bytes give 12288.
        return (segmentCount - 1) * segmentSize;
    }

    public JournalSegment[] segments() {
        return segments;
    }

    public UnsafeIntPointer dirtySegmentPointer() {
        return dirtySegmentPointer;
    }

    public UnsafeIntPointer activeSegmentPointer() {
        return activeSegmentPointer;
    }

    public UnsafeLongPointer consumerPositionPointer() {
        return consumerPositionPointer;
    }

    @Override
    public void close() {
        for (final JournalSegment segment : segments) {
            if (segment != null) {
                IoUtil.unmap(segment.buffer());
            }
        }
        IoUtil.unmap(meta);
    }

}
