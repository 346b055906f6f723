/*
 * Opens a journal for reading, optionally preceded by a snapshot chosen by a
 * JournalSnapshotSelector, while a lock on the journal's meta file is held. When a snapshot is
 * selected, its file, size, position, timestamp and partition are copied into final fields and the
 * journal reader is opened at the snapshot's position; otherwise the journal starts at the given
 * position or at 0. Subclasses create the concrete readers through openSnapshot and openJournal
 * and read through the protected snapshot and journal fields. Journal and state accessors delegate
 * to the journal reader, and close releases both readers.
 */
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshotReaderBase;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Timestamp;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A class responsible for loading data from a journal.
 * <p>
 * !NOT THREAD SAFE!
 */
public abstract class JournalLoaderBase<
        Journal extends JournalReaderBase,
        Snapshot extends JournalSnapshotReaderBase> implements AutoCloseable {

    protected final Journal journal;

    /**
     * Snapshot metadata is copied once at construction, so it stays available after a subclass
     * closes and nulls the snapshot reader; it holds null or -1 when no snapshot was selected.
     */
    protected final Path snapshotFile;
    protected final long snapshotSize;
    protected final long snapshotPosition;
    protected final long snapshotTimestamp;
    protected final int snapshotPartition;

    /**
     * Live snapshot reader, or null when none was selected or, in JournalLoader, once it has been
     * read to its end and closed.
     */
    protected Snapshot snapshot;
    /**
     * Starts at the snapshot reader's file position, is refreshed by subclass reads, and is -1
     * without a snapshot.
     */
    protected long snapshotFilePosition;
    /**
     * The subclass factories pass this field to the readers they create, so it must be assigned
     * before either factory runs; the position-based constructor leaves it false.
     */
    protected boolean threadShared = false;

    /**
     * Reads the journal from the given position without a snapshot, holding a shared FileChannel
     * lock over the whole meta file while the journal reader opens. Inside this class the type
     * parameter named Journal hides the journal class, hence the fully qualified calls.
     */
    public JournalLoaderBase(final Path directory, final long position) {
        // lock meta for initialization
        final Path metaFile = lansaren.anvil.journal.Journal.metaFile(directory);
        try (
                FileChannel channel = FileChannel.open(metaFile, StandardOpenOption.READ);
        ) {
            try (
                    FileLock lock = channel.lock(0, Long.MAX_VALUE, true);
            ) {
                snapshot = null;

                // Every final snapshot field must be assigned on this path too; null and -1 mark
                // that there is no snapshot.
                snapshotFile = null;
                snapshotSize = -1;
                snapshotPosition = -1;
                snapshotTimestamp = -1;
                snapshotPartition = -1;
                snapshotFilePosition = -1;

                // load data from the journal starting from the provided position
                journal = openJournal(directory, position);
            }
        } catch (final Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public JournalLoaderBase(final Path directory, final JournalSnapshotSelector selector) {
        this(directory, selector, false);
    }

    public JournalLoaderBase(final Path directory, final JournalSnapshotSelector selector, final boolean threadShared) {
        // Set before anything is opened because openSnapshot and openJournal read the field.
        this.threadShared = threadShared;
        // lock meta for initialization
        final Path metaFile = lansaren.anvil.journal.Journal.metaFile(directory);
        try (
                FileChannel channel = FileChannel.open(metaFile, StandardOpenOption.READ);
                AutoCloseable lock = lansaren.anvil.journal.Journal.lock(metaFile, channel, threadShared);
        ) {
            // A null result means no snapshot, and the journal is then replayed from position 0.
            final Path snapshotFile = selector.select(directory);
            if (snapshotFile != null) {
                this.snapshot = openSnapshot(snapshotFile);

                // Values are copied from the reader so the accessors below keep answering after
                // the snapshot reader is closed.
                this.snapshotFile = this.snapshot.file();
                this.snapshotSize = this.snapshot.snapshotSize();
                this.snapshotPosition = this.snapshot.snapshotPosition();
                this.snapshotTimestamp = this.snapshot.snapshotTimestamp();
                this.snapshotPartition = this.snapshot.snapshotPartition();
                this.snapshotFilePosition = this.snapshot.filePosition();

                // load missing data from the journal starting from the snapshot position
                this.journal = openJournal(directory, snapshotPosition);
            } else {
                this.snapshot = null;

                this.snapshotFile = null;
                this.snapshotSize = -1;
                this.snapshotPosition = -1;
                this.snapshotTimestamp = -1;
                this.snapshotPartition = -1;
                this.snapshotFilePosition = -1;

                // load data from the beginning of the journal
                this.journal = openJournal(directory, 0);
            }
        } catch (final Throwable e) {
            // A snapshot opened before a failing journal open is closed here so its file is not
            // left open.
            CloseHelper.close(snapshot);
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    //
    // Journal
    //

    public Path directory() {
        return journal.directory();
    }

    public byte flags() {
        return journal.flags();
    }

    public int version() {
        return journal.version();
    }

    public int segmentCount() {
        return journal.segmentCount();
    }

    public int segmentSize() {
        return journal.segmentSize();
    }

    public long partitionSize() {
        return journal.partitionSize();
    }

    @Timestamp
    public long creationTime() {
        return journal.creationTime;
    }

    public int partitionShift() {
        return journal.partitionShift();
    }

    public long partitionMask() {
        return journal.partitionMask();
    }

    //
    // Snapshot
    //

    public boolean hasSnapshot() {
        // Reports whether a snapshot was selected at construction, not whether unread snapshot
        // data remains, since snapshotFile is never cleared.
        return snapshotFile != null;
    }

    public Path snapshotFile() {
        return snapshotFile;
    }

    public long snapshotSize() {
        return snapshotSize;
    }

    public long snapshotPosition() {
        return snapshotPosition;
    }

    public int snapshotPartition() {
        return snapshotPartition;
    }

    @Timestamp
    public long snapshotTimestamp() {
        return snapshotTimestamp;
    }

    public long snapshotFilePosition() {
        return snapshotFilePosition;
    }

    //
    // State
    //

    public long position() {
        return journal.position();
    }

    /**
     * Cached value of the producer position. May lag behind
     * the real producer position.
     */
    public long positionEndCache() {
        return journal.positionEndCache();
    }

    /**
     * Computed from the reader's current position and partition shift with Journal.partition, so
     * the result changes as reading crosses partition boundaries.
     */
    public int partition() {
        final long position = journal.position();
        final int partitionShift = journal.partitionShift();
        return lansaren.anvil.journal.Journal.partition(position, partitionShift);
    }

    public boolean checksum() {
        return journal.checksum;
    }

    @Override
    public void close() {
        // The snapshot may already be null here if a subclass read it to the end and closed it.
        CloseHelper.close(
                snapshot,
                journal // closes file descriptor and releases shared file lock
        );
    }

    // ------------------------------------------------------------------------
    //  Implementation
    // ------------------------------------------------------------------------

    protected abstract Snapshot openSnapshot(final Path file);

    protected abstract Journal openJournal(final Path directory, final long position);

}
