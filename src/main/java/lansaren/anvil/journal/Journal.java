/*
 * Defines where a journal's files live, the byte layout of its memory-mapped meta file, the
 * arithmetic that turns a stream position into a segment, a partition and an offset, and the
 * checks and file locks around them. A new journal's meta is created by mapNewMeta, and verifyMeta
 * validates a mapped meta before its fields are used. The running state (dirty segment, active
 * segment, consumer position and one tail per ring slot) is read with volatile loads and written
 * with ordered stores, so every thread or process that maps the same meta sees the others'
 * progress. Shared file locks are counted per normalized path in a static map that only the
 * class-synchronized acquire and release touch.
 */
package lansaren.anvil.journal;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.io.IoUtil;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.util.HashMap;

import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

/**
 * The layout of a journal: its files, the meta file's fields and the position arithmetic.
 * <p>
 * A position is a byte offset in the journal's stream. It lies in segment position >> segmentShift
 * and in partition position >> partitionShift. A segment tail packs the segment in the high 32 bits
 * and the offset in it in the low 32 bits.
 */
public final class Journal {

    /**
     * Written at offset 0 of every new meta; verifyMeta rejects any meta whose first int differs.
     */
    public static final int MAGIC = 0x4A524E4C;

    /**
     * Fixed byte offsets of the meta fields. The segment tails start at 512 with one 8-byte long
     * per ring slot, so the meta grows with the segment count.
     */
    private static final int VERSION_OFFSET = 4;
    private static final int SEGMENT_COUNT_OFFSET = 8;
    private static final int SEGMENT_SIZE_OFFSET = 12;
    private static final int PARTITION_SIZE_OFFSET = 16;
    private static final int CREATION_TIME_OFFSET = 24;
    private static final int FLAGS_OFFSET = 60;
    private static final int DIRTY_SEGMENT_OFFSET = 296;
    private static final int ACTIVE_SEGMENT_OFFSET = 360;
    private static final int CONSUMER_POSITION_OFFSET = 432;
    private static final int SEGMENT_TAILS_OFFSET = 512;

    /**
     * Only bit 0 of the flags byte is tested.
     */
    private static final byte CHECKSUM_FLAG = 1;

    /**
     * Locks shared by the readers of this process, by file.
     */
    private static final HashMap<Path, SharedLock> SHARED_LOCKS = new HashMap<>();

    /**
     * Only static helpers; never instantiated.
     */
    private Journal() {
    }

    public static Path metaFile(final Path directory) {
        return directory.resolve("journal.meta");
    }

    public static Path dataFile(final Path directory, final int partition) {
        // The partition number goes straight into the name: partition 3 gives journal-3.data,
        // beside journal.meta.
        return directory.resolve("journal-" + partition + ".data");
    }

    //
    // Meta
    //

    public static int metaLength(final int segmentCount) {
        // Example: 4 segments give 512 + 8 * 4 = 544 bytes.
        return SEGMENT_TAILS_OFFSET + 8 * segmentCount;
    }

    /**
     * The layout fields are written once by mapNewMeta and are read here with plain loads.
     */
    public static int version(final AtomicBuffer meta) {
        return meta.getInt(VERSION_OFFSET);
    }

    public static int segmentCount(final AtomicBuffer meta) {
        return meta.getInt(SEGMENT_COUNT_OFFSET);
    }

    public static int segmentSize(final AtomicBuffer meta) {
        return meta.getInt(SEGMENT_SIZE_OFFSET);
    }

    public static long partitionSize(final AtomicBuffer meta) {
        return meta.getLong(PARTITION_SIZE_OFFSET);
    }

    @Timestamp
    public static long creationTime(final AtomicBuffer meta) {
        return meta.getLong(CREATION_TIME_OFFSET);
    }

    public static byte flags(final AtomicBuffer meta) {
        return meta.getByte(FLAGS_OFFSET);
    }

    public static boolean checksum(final byte flags) {
        // A flags byte of 3 still reports true, because only the low bit is masked.
        return (flags & CHECKSUM_FLAG) != 0;
    }

    /**
     * The dirty, active and consumer fields change while the journal runs, so the getters use
     * volatile loads and the setters use ordered stores, which publish earlier writes before the
     * new value.
     */
    public static int dirtySegment(final AtomicBuffer meta) {
        return meta.getIntVolatile(DIRTY_SEGMENT_OFFSET);
    }

    public static void dirtySegment(final int segment, final AtomicBuffer meta) {
        meta.putIntOrdered(DIRTY_SEGMENT_OFFSET, segment);
    }

    public static int activeSegment(final AtomicBuffer meta) {
        return meta.getIntVolatile(ACTIVE_SEGMENT_OFFSET);
    }

    public static void activeSegment(final int segment, final AtomicBuffer meta) {
        meta.putIntOrdered(ACTIVE_SEGMENT_OFFSET, segment);
    }

    public static long consumerPosition(final AtomicBuffer meta) {
        return meta.getLongVolatile(CONSUMER_POSITION_OFFSET);
    }

    public static void consumerPosition(final long position, final AtomicBuffer meta) {
        meta.putLongOrdered(CONSUMER_POSITION_OFFSET, position);
    }

    /**
     * Raw offsets for building pointers over the live fields, as JournalImage does.
     */
    public static int dirtySegmentOffset() {
        return DIRTY_SEGMENT_OFFSET;
    }

    public static int activeSegmentOffset() {
        return ACTIVE_SEGMENT_OFFSET;
    }

    public static int consumerPositionOffset() {
        return CONSUMER_POSITION_OFFSET;
    }

    /**
     * The offset in the meta of ring slot index's tail.
     */
    public static int segmentTailOffset(final int index) {
        // Takes a slot index, not a segment number: callers mask the segment with segmentCount - 1
        // first, so segment 9 of a 4-slot ring uses slot 1 at offset 520.
        return SEGMENT_TAILS_OFFSET + 8 * index;
    }

    public static long segmentTail(final int index, final AtomicBuffer meta) {
        return meta.getLongVolatile(segmentTailOffset(index));
    }

    public static void segmentTail(final int index, final long tail, final AtomicBuffer meta) {
        meta.putLongOrdered(segmentTailOffset(index), tail);
    }

    //
    // Position arithmetic
    //

    public static long segmentTail(final int segment) {
        // The offset part is zero, which is the tail of a segment that holds nothing yet.
        return (long) segment << 32;
    }

    public static long segmentTail(final int segment, final int offset) {
        // Masking with 0xFFFFFFFFL stops a negative int offset from sign-extending into the
        // segment bits; segment 2 with offset 64 gives 0x0000000200000040.
        return segmentTail(segment) | (offset & 0xFFFFFFFFL);
    }

    /**
     * The segment that a tail names.
     */
    public static int tailSegment(final long tail) {
        // An unsigned shift keeps the high 32 bits intact. Casting a tail to int gives its offset
        // instead.
        return (int) (tail >>> 32);
    }

    public static int segmentShift(final int segmentSize) {
        // Correct only for a power-of-two size, which verifyParams enforces; 4096 gives 12.
        return Integer.numberOfTrailingZeros(segmentSize);
    }

    public static int segment(final long position, final int segmentShift) {
        // With shift 12, position 9000 lies in segment 2.
        return (int) (position >>> segmentShift);
    }

    public static int segmentOffset(final long position, final int segmentMask) {
        // segmentMask is segmentSize - 1; position 9000 with mask 4095 gives offset 808.
        return (int) (position & segmentMask);
    }

    public static long position(final int segment, final int segmentShift) {
        // The inverse of segment: segment 2 with shift 12 starts at position 8192.
        return (long) segment << segmentShift;
    }

    /**
     * The position of a segment tail. Claims may run the offset past the segment end, so it is
     * clamped to segmentSize.
     */
    public static long position(final long tail, final int segmentShift, final int segmentSize) {
        // With segmentSize 4096 and shift 12, a tail in segment 2 with offset 4200 gives 8192 +
        // 4096 = 12288, the end of segment 2 rather than a position inside segment 3.
        return position(tailSegment(tail), segmentShift) + Math.min((int) tail, segmentSize);
    }

    public static long partitionMask(final long partitionSize) {
        // Valid only for a power of two: 65536 gives 65535.
        return partitionSize - 1;
    }

    public static int partitionShift(final long partitionSize) {
        return Long.numberOfTrailingZeros(partitionSize);
    }

    public static int partition(final long position, final int partitionShift) {
        // Picks the data file: with 64 KiB partitions, position 70000 lies in partition 1 at
        // offset 4464.
        return (int) (position >>> partitionShift);
    }

    public static long partitionOffset(final long position, final long partitionMask) {
        return position & partitionMask;
    }

    //
    // Checks
    //

    public static void verifyParams(final int version, final int segmentCount, final int segmentSize, final long partitionSize) {
        // Rejects zero, negatives and non-powers of two such as 6, because slot indexes come from
        // masking with segmentCount - 1.
        if (segmentCount <= 0 || Integer.bitCount(segmentCount) != 1) {
            throw new IllegalArgumentException("Segment count is not a power of two: " + segmentCount);
        }
        // The size must be a power of two for the shift and mask arithmetic; the smallest accepted
        // size is 32.
        if (segmentSize < 32 || Integer.bitCount(segmentSize) != 1) {
            throw new IllegalArgumentException("Segment size is not a power of two of at least 32: " + segmentSize);
        }
        // The product is taken in long so that it can't overflow int. With 4 segments of 4096
        // bytes, the partition must hold at least 16384 bytes, so a whole ring fits in one
        // partition size.
        if (partitionSize <= 0 || Long.bitCount(partitionSize) != 1 || (long) segmentCount * segmentSize > partitionSize) {
            throw new IllegalArgumentException("Partition size: " + partitionSize +
                    " is not a power of two that holds " + segmentCount + " segments of " + segmentSize);
        }
    }

    /**
     * Checks the magic, the layout and the size of the meta. With producerState, also checks that
     * the active segment lies in the ring and that its slot holds it, as a writer resumes from it.
     */
    public static void verifyMeta(final AtomicBuffer meta, final boolean producerState) {
        // The capacity is checked before offset 0 or any field is read, so a truncated meta fails
        // here.
        if (meta.capacity() < SEGMENT_TAILS_OFFSET || meta.getInt(0) != MAGIC) {
            throw new JournalException("Journal meta is broken");
        }
        final int segmentCount = segmentCount(meta);
        // A bad layout value raises IllegalArgumentException rather than JournalException.
        verifyParams(version(meta), segmentCount, segmentSize(meta), partitionSize(meta));
        // Every slot's tail must fit; with 4 segments, the meta needs 544 bytes.
        if (meta.capacity() < metaLength(segmentCount)) {
            throw new JournalException("Journal meta is shorter than " + metaLength(segmentCount));
        }
        if (producerState) {
            final int active = activeSegment(meta);
            final int dirty = dirtySegment(meta);
            final long tail = segmentTail(active & (segmentCount - 1), meta);
            // Example with dirty 5 and 4 slots: active must lie in 5 to 8, and its slot's tail
            // must name that same segment, so a tail left from an earlier lap of the ring fails.
            if (active < dirty || active >= dirty + segmentCount || tailSegment(tail) != active) {
                throw new JournalException("Active segment: " + active + " is not in the ring from: " + dirty);
            }
        }
    }

    /**
     * Creates the meta file of a new journal, with its directory, and maps it.
     */
    public static AtomicBuffer mapNewMeta(
            final Path directory, final int version, final int segmentCount, final int segmentSize,
            final long partitionSize, @Timestamp final long creationTime, final boolean checksum) {
        final Path file = metaFile(directory);
        IoUtil.createParentDirectories(file);
        // CREATE_NEW refuses a meta file that already exists, so an existing journal is not
        // reinitialised.
        final FileChannel channel = IoUtil.open(file, READ, WRITE, CREATE_NEW);
        try {
            final int length = metaLength(segmentCount);
            // The file is sized to metaLength before a mapping of that same length is made.
            IoUtil.resize(channel, length);
            final AtomicBuffer meta = new UnsafeBuffer(IoUtil.map(channel, 0, length), length);
            meta.putInt(0, MAGIC);
            meta.putInt(VERSION_OFFSET, version);
            meta.putInt(SEGMENT_COUNT_OFFSET, segmentCount);
            meta.putInt(SEGMENT_SIZE_OFFSET, segmentSize);
            meta.putLong(PARTITION_SIZE_OFFSET, partitionSize);
            meta.putLong(CREATION_TIME_OFFSET, creationTime);
            meta.putByte(FLAGS_OFFSET, checksum ? CHECKSUM_FLAG : 0);
            return meta;
        } finally {
            // Only the channel is closed; the mapping goes back to the caller, which keeps it.
            CloseHelper.close(channel);
        }
    }

    //
    // Locks
    //

    /**
     * Waits for a shared lock on the whole file.
     */
    public static AutoCloseable lock(final Path file, final FileChannel channel, final boolean threadShared) {
        // Blocks until the lock is granted. A conflicting lock already held in this JVM makes it
        // throw OverlappingFileLockException instead of waiting.
        return acquire(file, channel, threadShared, true);
    }

    /**
     * A shared lock on the whole file, or null when another holder, or another reader of this
     * process when not thread shared, has it.
     */
    public static AutoCloseable tryLock(final Path file, final FileChannel channel, final boolean threadShared) {
        return acquire(file, channel, threadShared, false);
    }

    /**
     * Synchronized on the class together with release, so the map lookups and holder counts don't
     * interleave between threads.
     */
    private static synchronized AutoCloseable acquire(
            final Path file, final FileChannel channel, final boolean threadShared, final boolean wait) {
        try {
            if (!threadShared) {
                // Without sharing, the lock is taken on the caller's channel and the FileLock
                // itself is returned as the closer. A null from tryLock is passed straight
                // through.
                return lock(channel, wait);
            }

            // the readers of this process share one lock held on a channel of its own
            final Path key = file.toAbsolutePath().normalize();
            // The first sharer opens a read-only channel of its own and locks it; later sharers
            // only raise the count.
            SharedLock shared = SHARED_LOCKS.get(key);
            if (shared == null) {
                final FileChannel own = FileChannel.open(file, READ);
                final FileLock lock = lock(own, wait);
                if (lock == null) {
                    // No lock was obtained, so the private channel is closed and null tells the
                    // caller to try again.
                    own.close();
                    return null;
                }
                shared = new SharedLock(own, lock);
                SHARED_LOCKS.put(key, shared);
            }
            shared.holders++;
            // Each returned closer lowers the count once; the one that reaches zero drops the
            // entry, then closes the lock before its channel.
            return () -> release(key);
        } catch (final Throwable e) {
            // Checked exceptions from opening or locking leave as unchecked throwables.
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private static FileLock lock(final FileChannel channel, final boolean wait) throws Exception {
        try {
            // A shared lock over the whole range from 0 to Long.MAX_VALUE, which also covers bytes
            // the file may grow into.
            return wait ? channel.lock(0, Long.MAX_VALUE, true) : channel.tryLock(0, Long.MAX_VALUE, true);
        } catch (final OverlappingFileLockException e) {
            // Within one JVM, overlapping locks throw rather than block: tryLock turns that into
            // null, and lock rethrows it.
            if (wait) {
                throw e;
            }
            return null;
        }
    }

    private static synchronized void release(final Path key) {
        final SharedLock shared = SHARED_LOCKS.get(key);
        if (--shared.holders == 0) {
            SHARED_LOCKS.remove(key);
            CloseHelper.close(shared.lock, shared.channel);
        }
    }

    /**
     * A process-wide lock with its private channel and the number of closers not yet run.
     */
    private static final class SharedLock {

        private final FileChannel channel;
        private final FileLock lock;
        /**
         * Starts at 0; acquire increments it right after creation.
         */
        private int holders;

        private SharedLock(final FileChannel channel, final FileLock lock) {
            this.channel = channel;
            this.lock = lock;
        }

    }

}
