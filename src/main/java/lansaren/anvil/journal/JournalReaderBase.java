/*
 * Maps a journal's meta file plus one segment of the partition data file that holds the read
 * position, and keeps a lock on that data file while it is open. The constructor reads the layout
 * from meta and then calls position, which picks the segment, opens and locks a new partition file
 * when the partition changes, and maps the segment. Subclasses advance position while reading and
 * call onSegmentEnd at each segment boundary; onSegmentEnd calls onPartitionEnd when the boundary
 * is also a partition boundary. The end of readable data is a long in meta, read with volatile
 * semantics and cached in positionEndCache.
 */
package lansaren.anvil.journal;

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
 * A class responsible for loading data from journal.
 * <p>
 * !NOT THREAD SAFE!
 */
public abstract class JournalReaderBase implements AutoCloseable {

    protected final Path directory;
    protected final AtomicBuffer meta;

    /**
     * Int in meta at the dirty-segment offset; position adds segmentCount to it to find the first
     * segment that is not yet allocated.
     */
    protected final UnsafeIntPointer dirtyPointer;
    /**
     * Long in meta at the consumer-position offset, read volatile by positionEnd, position and the
     * read loops as the end of readable data.
     */
    protected final UnsafeLongPointer positionPointer;

    /**
     * One buffer for the current segment, unmapped and rewrapped each time the reader moves to
     * another segment.
     */
    protected final AtomicBuffer segment;

    protected final byte flags;
    protected final int version;
    protected final int segmentCount;
    protected final int segmentSize;
    protected final int segmentShift;
    /**
     * Used as position & ~segmentMask to round down to a segment start, which works when
     * segmentSize is a power of two: with 4096, position 10000 gives 8192.
     */
    protected final int segmentMask;

    protected final long partitionSize;
    protected final long partitionMask;
    protected final int partitionShift;

    @Timestamp
    protected final long creationTime;

    protected final boolean checksum;
    /**
     * Depends on flags and serves both as the payload offset inside a record and as the alignment
     * unit for record lengths.
     */
    protected final int headerLength;

    /**
     * Channel and lock of the partition file that is open now; openPartition replaces them
     * together.
     */
    protected FileChannel channel;
    protected AutoCloseable lock;

    /**
     * Absolute byte positions: the next record to read, the cached end of data, and the first byte
     * of the next segment and of the next partition, which the read loops compare against.
     */
    protected long position;
    protected long positionEndCache;
    protected long positionNextSegment;
    protected long positionNextPartition;

    /**
     * Passed to Journal.tryLock for each partition file that is opened.
     */
    protected boolean sharePartition;

    public JournalReaderBase(final Path directory) {
        this(directory, 0, false);
    }

    public JournalReaderBase(final Path directory, final long position) {
        this(directory, position, false);
    }

    /**
     * Maps the meta file, reads the layout, then positions the reader, which opens and locks the
     * first partition file and maps its segment. The meta mapping and the partition file with its
     * lock are released if any step fails.
     */
    public JournalReaderBase(final Path directory, final long position, final boolean sharePartition) {
        final Path metaFile = Journal.metaFile(directory);
        final AtomicBuffer meta = IoUtil.mapExistingFile(metaFile, true, true);
        try {
            Journal.verifyMeta(meta, false);

            this.directory = directory;
            this.meta = meta;

            this.sharePartition = sharePartition;

            // read journal parameters from meta

            this.flags = Journal.flags(meta);
            this.version = Journal.version(meta);

            // Starts unwrapped; position maps the first segment into it.
            this.segment = new UnsafeBuffer();
            this.segmentCount = Journal.segmentCount(meta);
            this.segmentSize = Journal.segmentSize(meta);
            this.segmentShift = Journal.segmentShift(segmentSize);
            this.segmentMask = this.segmentSize - 1;

            this.partitionSize = Journal.partitionSize(meta);
            this.partitionShift = Journal.partitionShift(partitionSize);
            this.partitionMask = Journal.partitionMask(partitionSize);

            this.creationTime = Journal.creationTime(meta);

            this.checksum = Journal.checksum(flags);
            this.headerLength = JournalRecord.headerLength(flags);

            this.dirtyPointer = new UnsafeIntPointer(meta, Journal.dirtySegmentOffset());
            this.positionPointer = new UnsafeLongPointer(meta, Journal.consumerPositionOffset());

            // Runs last because it uses the meta pointers and layout fields assigned above.
            position(position);
        } catch (final Throwable e) {
            CloseHelper.close(lock, channel);
            IoUtil.unmap(meta);
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    //
    // State
    //

    public Path directory() {
        return directory;
    }

    public byte flags() {
        return flags;
    }

    public int version() {
        return version;
    }

    public int segmentCount() {
        return segmentCount;
    }

    public int segmentSize() {
        return segmentSize;
    }

    public long partitionSize() {
        return partitionSize;
    }

    public int partitionShift() {
        return partitionShift;
    }

    public long partitionMask() {
        return partitionMask;
    }

    @Timestamp
    public long creationTime() {
        return creationTime;
    }

    public boolean checksum() {
        return checksum;
    }

    /**
     * Current message position.
     */
    public long position() {
        return position;
    }

    /**
     * Cached value of the producer position. May lag behind
     * {@link #positionEnd()}.
     */
    public long positionEndCache() {
        return positionEndCache;
    }

    /**
     * The position one byte past the end of the last written message.
     */
    public long positionEnd() {
        return positionPointer.getVolatile();
    }

    /**
     * Forwards or backwards reading position. If the position exceeds producer position
     * an exception will be thrown.
     */
    public void position(final long position) {
        // Read once and used both for the bounds check and as the new cached end.
        final long positionEndCache = positionPointer.getVolatile();
        if (position < 0) {
            throw new IllegalArgumentException("Position is negative: " + position);
        }
        if (position > positionEndCache) {
            throw new IllegalArgumentException("Position: " + position +
                    " more than consumer position: " + positionEndCache);
        }

        // Start of the segment that holds the position: with segmentSize 4096, position 10000
        // gives 8192.
        long segmentBeginPosition = position & ~segmentMask;

        // A position exactly at the end of data and on a segment boundary can point at a segment
        // that has not been allocated; position 0 is excluded because no earlier segment exists.
        if (segmentBeginPosition == positionEndCache && segmentBeginPosition > 0) {
            final int notAllocatedSegment = dirtyPointer.getVolatile() + segmentCount;
            // Journal.position converts that segment index into the byte position where the
            // segment starts.
            final long notAllocatedSegmentPosition = Journal.position(notAllocatedSegment, segmentShift);
            if (segmentBeginPosition >= notAllocatedSegmentPosition) {
                // position is at the start of a segment that wasn't allocated yet,
                // so map the previous segment instead
                segmentBeginPosition -= segmentSize;
            }
        }

        this.position = position;
        this.positionEndCache = positionEndCache;

        // update segment and partition

        final long positionNextSegment = segmentBeginPosition + segmentSize;
        // The segment is remapped only when it changes; on the first call the field is still 0, so
        // with a positive segment size the first segment is always mapped.
        if (positionNextSegment != this.positionNextSegment) {

            // update partition
            final long positionNextPartition = (segmentBeginPosition & ~partitionMask) + partitionSize;
            // The boundary is the start of the partition holding the segment plus partitionSize; a
            // new file is opened only when it changes, so moving within one partition keeps the
            // open file.
            if (positionNextPartition != this.positionNextPartition) {
                this.positionNextPartition = positionNextPartition;

                // Must run before the mapping below, which uses the channel this call sets.
                openPartition(segmentBeginPosition);
            }

            // update segment
            this.positionNextSegment = positionNextSegment;

            // A capacity of 0 marks a buffer that was never wrapped and has nothing to unmap.
            if (segment.capacity() != 0) {
                IoUtil.unmap(segment);
            }

            // Journal.partitionOffset gives the segment's offset inside the partition file, and
            // segmentSize bytes are mapped from there.
            final long partitionOffset = Journal.partitionOffset(segmentBeginPosition, partitionMask);
            final long segmentAddress = IoUtil.map(channel, partitionOffset, segmentSize, true);
            segment.wrap(segmentAddress, segmentSize);
        }
    }

    @Override
    public void close() {
        IoUtil.unmap(meta);
        IoUtil.unmap(segment);

        // release lock before closing the channel
        CloseHelper.close(
                lock,
                channel
        );
    }

    // ------------------------------------------------------------------------
    //  Implementation
    // ------------------------------------------------------------------------

    protected final void onSegmentEnd() {
        // Checked first so that channel already points at the new partition file when the segment
        // below is mapped.
        if (position == positionNextPartition) {
            // move reader to the next partition
            onPartitionEnd();
        }

        // Called only when position equals positionNextSegment, so position is the first byte of
        // the new segment and the mapping below is taken at its offset in the partition.
        positionNextSegment += segmentSize;

        IoUtil.unmap(segment);

        final long partitionOffset = Journal.partitionOffset(position, partitionMask);
        final long segmentAddress = IoUtil.map(channel, partitionOffset, segmentSize, true);
        segment.wrap(segmentAddress, segmentSize);
    }

    protected final void onPartitionEnd() {
        // Moves the boundary forward by one partition, matching a position that has just reached
        // the old one.
        positionNextPartition += partitionSize;

        openPartition(position);
    }

    /**
     * Opens and locks the new file before closing the current channel and lock; if opening or
     * locking fails, the catch closes only the new ones, and the fields are reassigned only after
     * the old pair is closed.
     */
    private void openPartition(final long position) {
        final int partition = Journal.partition(position, partitionShift);
        final Path file = Journal.dataFile(directory, partition);

        FileChannel channelNext = null;
        AutoCloseable lockNext = null;
        try {
            channelNext = FileChannel.open(file, StandardOpenOption.READ);
            // A null lock means the lock was not acquired, and it is turned into a
            // JournalException.
            lockNext = Journal.tryLock(file, channelNext, sharePartition);
            if (lockNext == null) {
                throw new JournalException("Can't acquire shared file lock: " + file);
            }

            CloseHelper.close(
                    lock,
                    channel
            );
        } catch (final Throwable e) {
            CloseHelper.close(
                    channelNext,
                    lockNext
            );

            LangUtil.rethrowUnchecked(e);
        }

        this.channel = channelNext;
        this.lock = lockNext;
    }

}
