/*
 * Base for journal writers that keep one segment of a partition data file mapped at a time, plus a
 * mapped metadata buffer that describes a ring of segments. One constructor reopens an existing
 * journal: it requires the stored consumer position to match the producer position taken from the
 * active segment's tail, then maps the segment holding that position. The other constructor
 * creates fresh metadata and a new partition file. When writing reaches a segment boundary,
 * onSegmentEnd remaps the segment and switches partition files through onPartitionEnd. close sizes
 * the data files, writes tails and positions back to the metadata, then releases the channel and
 * both mappings.
 */
package lansaren.anvil.journal;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.io.IoUtil;

import java.nio.channels.FileChannel;
import java.nio.file.Path;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

public abstract class JournalWriterBase implements AutoCloseable {
    protected final Path directory;

    protected final int version;
    protected final int segmentCount;
    protected final int segmentSize;
    /**
     * Masks are size minus one, so the sizes are expected to be powers of two; for example, a
     * segmentSize of 4096 gives a mask of 4095.
     */
    protected final int segmentMask;
    protected final int segmentShift;
    /**
     * Maps a segment number onto a ring slot; with a segmentCount of 4, segment 5 maps to slot 1.
     */
    protected final int segmentIndexMask;
    protected final long partitionSize;
    protected final long partitionMask;
    protected final int partitionShift;
    @Timestamp protected final long creationTime;

    protected final int headerLength;
    protected final int maxMessageLength;

    protected final AtomicBuffer meta;
    protected final AtomicBuffer segment;

    protected FileChannel channel;
    /**
     * Absolute write position across all partitions; fillMetadata stores it as the consumer
     * position.
     */
    protected long position;

    /*
     * Opens an existing journal and continues writing from its consumer position.
     */
    public JournalWriterBase(final Path directory) {
        final Path file = Journal.metaFile(directory);
        final AtomicBuffer meta = IoUtil.mapExistingFile(file, false, true);
        try {
            Journal.verifyMeta(meta, true);

            this.meta = meta;
            this.directory = directory;

            this.version = Journal.version(meta);
            this.segmentCount = Journal.segmentCount(meta);
            this.segmentIndexMask = segmentCount - 1;
            this.segmentSize = Journal.segmentSize(meta);
            this.segmentMask = segmentSize - 1;
            this.segmentShift = Journal.segmentShift(segmentSize);
            this.partitionSize = Journal.partitionSize(meta);
            this.partitionMask = Journal.partitionMask(partitionSize);
            this.partitionShift = Journal.partitionShift(partitionSize);
            this.creationTime = Journal.creationTime(meta);
            this.headerLength = JournalRecord.headerLength(Journal.flags(meta));
            this.maxMessageLength = JournalRecord.maxMessageLength(segmentSize);
            this.position = Journal.consumerPosition(meta);

            final int producerSegment = Journal.activeSegment(meta);
            // The active segment number is masked into the ring before its tail is read.
            final long producerTail = Journal.segmentTail(producerSegment & segmentIndexMask, meta);
            final long producerPosition = Journal.position(producerTail, segmentShift, segmentSize);

            // A reopened writer must resume exactly where the producer state ends, or the stored
            // segment tails would not describe the data after the position.
            if (position != producerPosition) {
                throw new IllegalArgumentException("Consumer position: "  + position +
                    " doesn't match with producer: " + producerPosition);
            }

            // Rounds the position down to its segment start before taking the offset within the
            // partition; with a segmentSize of 4096, a position of 10000 rounds to 8192.
            final long partitionSegmentBegin = Journal.partitionOffset(position & ~segmentMask, partitionMask);
            final long partitionSegmentEnd = partitionSegmentBegin + segmentSize;
            final int partition = Journal.partition(position, partitionShift);
            final Path path = Journal.dataFile(directory, partition);
            this.channel = IoUtil.open(path, READ, WRITE, CREATE);

            // The file is only grown here, never shrunk, so the whole segment range exists before
            // it is mapped.
            if (IoUtil.size(channel) < partitionSegmentEnd) {
                IoUtil.resize(channel, partitionSegmentEnd);
            }

            final long segmentAddress = IoUtil.map(channel, partitionSegmentBegin, segmentSize);
            this.segment = new UnsafeBuffer(segmentAddress, segmentSize);
        } catch (final Throwable e) {
            IoUtil.unmap(meta);
            CloseHelper.close(channel);
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /*
     * Creates a new journal starting at the given position, which must be at a partition start.
     */
    public JournalWriterBase(
        final Path directory, final int version, final int segmentCount, final int segmentSize, final long partitionSize,
        @Timestamp final long creationTime, final boolean checksum, final long position) {

        Journal.verifyParams(version, segmentCount, segmentSize, partitionSize);

        this.directory = directory;

        this.version = version;
        this.segmentCount = segmentCount;
        this.segmentIndexMask = segmentCount - 1;
        this.segmentSize = segmentSize;
        this.segmentMask = segmentSize - 1;
        this.segmentShift = Journal.segmentShift(segmentSize);
        this.partitionSize = partitionSize;
        this.partitionMask = Journal.partitionMask(partitionSize);
        this.partitionShift = Journal.partitionShift(partitionSize);
        this.creationTime = creationTime;
        this.headerLength = JournalRecord.headerLength(checksum);
        this.maxMessageLength = JournalRecord.maxMessageLength(segmentSize);
        this.position = position;

        // A negative position, or one that does not sit at offset zero within its partition, is
        // rejected before any file is created.
        if (position < 0 || Journal.partitionOffset(position, partitionMask) != 0) {
            throw new IllegalArgumentException("Position: " + position +
                " should start from the beginning of a partition");
        }

        // The metadata is mapped before the data file, so the catch block below must unmap it if
        // opening or mapping the partition fails.
        this.meta = Journal.mapNewMeta(directory, version, segmentCount, segmentSize, partitionSize, creationTime, checksum);
        try {
            final int partition = Journal.partition(position, partitionShift);
            final Path path = Journal.dataFile(directory, partition);
            // CREATE_NEW makes creation fail if this partition file already exists, rather than
            // writing over its data.
            this.channel = IoUtil.open(path, READ, WRITE, CREATE_NEW);
            // Because the position starts a partition, the first segment sits at file offset 0 and
            // the file needs exactly one segment.
            IoUtil.resize(channel, segmentSize);

            final long segmentAddress = IoUtil.map(channel, 0, segmentSize);
            this.segment = new UnsafeBuffer(segmentAddress, segmentSize);
        } catch (final Throwable e) {
            IoUtil.unmap(meta);
            CloseHelper.close(channel);
            throw LangUtil.rethrowUnchecked(e);
        }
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

    public long creationTime() {
        return creationTime;
    }

    public long position() {
        return position;
    }

    @Override
    public void close() {
        // Resizing and metadata updates still use the channel and meta buffer, so they must run
        // before those are released.
        resizePartitions();
        fillMetadata();
        CloseHelper.close(channel);
        IoUtil.unmap(segment);
        IoUtil.unmap(meta);
    }

    /*
     * Maps the segment at the current position, switching partition files when a new partition starts.
     */
    protected void onSegmentEnd() {
        // Assumes position already points at the start of the next segment, because the mapping
        // below begins at its partition offset.
        final long partitionOffset = Journal.partitionOffset(position, partitionMask);
        final long partitionEnd = partitionOffset + segmentSize;

        // An offset of zero means the position has crossed into a new partition, so the file must
        // be switched before resizing and mapping.
        if (partitionOffset == 0) {
            onPartitionEnd();
        }

        if (IoUtil.size(channel) < partitionEnd) {
            IoUtil.resize(channel, partitionEnd);
        }

        // The old mapping is released first, and the same buffer object is then rewrapped because
        // the segment field is final.
        IoUtil.unmap(segment);
        final long segmentAddress = IoUtil.map(channel, partitionOffset, segmentSize);
        segment.wrap(segmentAddress, segmentSize);
    }

    protected void onPartitionEnd() {
        CloseHelper.close(channel);

        final int partition = Journal.partition(position, partitionShift);
        final Path path = Journal.dataFile(directory, partition);
        // CREATE rather than CREATE_NEW, so a partition file that already exists is reopened.
        this.channel = IoUtil.open(path, READ, WRITE, CREATE);
    }

    /*
     * Sizes the data files to cover all segments from the current one up to the last ring segment.
     */
    protected void resizePartitions() {
        // Covers segmentCount consecutive segments starting at the current one, which are the ring
        // slots that fillMetadata marks. If the last of these segments falls into the next
        // partition, the current file is grown to a full partitionSize and the next file is
        // opened. The next file is then sized to end just after that last segment. Only one
        // partition switch is handled here.
        final int segmentBegin = Journal.segment(position, segmentShift);
        final int segmentEnd = segmentBegin + segmentCount - 1;
        final long positionBegin = Journal.position(segmentBegin, segmentShift);
        final long positionEnd = Journal.position(segmentEnd, segmentShift);
        final int partition = Journal.partition(positionBegin, partitionShift);
        final int partitionNext = Journal.partition(positionEnd, partitionShift);
        final long partitionEndPosition = Journal.partitionOffset(positionEnd, partitionMask) + segmentSize;

        if (partition != partitionNext) {
            IoUtil.resize(channel, partitionSize);
            CloseHelper.close(channel);

            final Path path = Journal.dataFile(directory, partitionNext);
            // The newly opened channel stays in this.channel, and the caller close() is the one
            // that closes it.
            this.channel = IoUtil.open(path, READ, WRITE, CREATE);
        }

        IoUtil.resize(channel, partitionEndPosition);
    }

    /**
     * Gives each ring slot a tail starting from the current segment: the current segment keeps its
     * offset within the segment, and each later segment gets offset zero. Active segment, dirty
     * segment and consumer position are then set to match, which is the state the reopening
     * constructor checks.
     */
    protected void fillMetadata() {
        final int segmentBegin = Journal.segment(position, segmentShift);
        final int segmentEnd = segmentBegin + segmentCount - 1;

        for (int segment = segmentBegin; segment <= segmentEnd; ++segment) {
            final int segmentIndex = segment & segmentIndexMask;
            final int segmentOffset = segment == segmentBegin ? Journal.segmentOffset(position, segmentMask) : 0;
            final long segmentTail = Journal.segmentTail(segment, segmentOffset);
            Journal.segmentTail(segmentIndex, segmentTail, meta);
        }

        Journal.activeSegment(segmentBegin, meta);
        Journal.dirtySegment(segmentBegin, meta);
        Journal.consumerPosition(position, meta);
    }

    /**
     * Zero is accepted; only negative types are rejected.
     */
    protected static void verifyMessageType(final int messageType) {
        if (messageType < 0) {
            throw new JournalException("Message type is negative: " + messageType);
        }
    }

    /**
     * A length equal to max is allowed; only lengths beyond it throw.
     */
    protected static void verifyMessageLength(final int length, final int max) {
        if (length > max) {
            throw new JournalException("Message length: " + length +
                " exceeds max: " + max);
        }
    }

}
