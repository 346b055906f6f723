package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshotReader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import java.nio.file.Path;

/**
 * A class responsible for loading data from a journal.
 * <p>
 * !NOT THREAD SAFE!
 */
public final class JournalLoader extends JournalLoaderBase<JournalReader, JournalSnapshotReader> {

    /**
     * Same value as the journal reader's end marker (-1), so results of read, readSnapshot and
     * readJournal can all be tested against this one constant.
     */
    public static final int END_OF_STREAM = JournalReader.END_OF_STREAM;

    public JournalLoader(final Path directory, final long position) {
        super(directory, position);
    }

    public JournalLoader(final Path directory, final JournalSnapshotSelector selector) {
        super(directory, selector);
    }

    /**
     * The flag is stored as threadShared and passed to both the snapshot and journal readers
     * opened by the base constructor.
     */
    public JournalLoader(final Path directory, final JournalSnapshotSelector selector, final boolean sharePartition) {
        super(directory, selector, sharePartition);
    }

    /**
     * Reads from the snapshot or the journal, depending on the state of reading.
     */
    public int read(final MessageHandler handler) {
        return read(handler, Integer.MAX_VALUE);
    }

    /**
     * Reads from the snapshot or the journal, depending on the state of reading.
     */
    public int read(final MessageHandler handler, int messagesLimit) {
        // read from the snapshot file first
        if (snapshot != null) {
            final int messages = snapshot.read(handler, messagesLimit);
            // Recorded after every read, including the one that hits the end, so
            // snapshotFilePosition keeps the final offset after the snapshot is closed.
            snapshotFilePosition = snapshot.filePosition();
            if (messages >= 0) {
                return messages;
            }
            // end of snapshot file reached
            snapshot.close();
            // Once the snapshot ends, this same call goes on to the journal, which was opened at
            // the snapshot position. So read never returns the snapshot's end marker.
            snapshot = null;
        }

        // read the first available chunk from the journal
        return journal.read(handler, messagesLimit);
    }

    /**
     * Reads as much data from the snapshot as available.
     */
    public int readSnapshot(final MessageHandler handler) {
        return readSnapshot(handler, Integer.MAX_VALUE);
    }

    /**
     * Reads as much data from the snapshot as available.
     */
    public int readSnapshot(final MessageHandler handler, int messagesLimit) {
        if (snapshot != null) {
            final int messages = snapshot.read(handler, messagesLimit);
            snapshotFilePosition = snapshot.filePosition();
            if (messages >= 0) {
                return messages;
            }
            // end of snapshot file reached
            snapshot.close();
            snapshot = null;
        }

        // Never falls back to the journal: once the snapshot is done, every call returns
        // END_OF_STREAM and readJournal must be used instead.
        return END_OF_STREAM;
    }

    /**
     * Reads the first available chunk of data from the journal.
     */
    public int readJournal(final MessageHandler handler) {
        return journal.read(handler);
    }

    /**
     * Reads the first available chunk of data from the journal.
     */
    public int readJournal(final MessageHandler handler, final int messagesLimit) {
        return journal.read(handler, messagesLimit);
    }

    @Override
    protected JournalSnapshotReader openSnapshot(final Path file) {
        // threadShared is already set when the base constructor calls this; the position-only
        // constructor leaves it false.
        return new JournalSnapshotReader(file, threadShared);
    }

    @Override
    protected JournalReader openJournal(final Path directory, final long position) {
        return new JournalReader(directory, position, threadShared);
    }

}
