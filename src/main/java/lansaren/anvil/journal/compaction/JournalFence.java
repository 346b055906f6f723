/*
 * Maps an existing fence file and publishes a partition number in its first int with an ordered
 * store; close unmaps the file.
 */
package lansaren.anvil.journal.compaction;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.io.IoUtil;

import java.nio.file.Path;

/**
 * An existing fence file holding one int: a partition.
 */
public final class JournalFence implements AutoCloseable {

    private final AtomicBuffer buffer;

    private JournalFence(final AtomicBuffer buffer) {
        this.buffer = buffer;
    }

    public static JournalFence createExisting(final Path file, final boolean readOnly) {
        return new JournalFence(IoUtil.mapExistingFile(file, readOnly, true));
    }

    public void partition(final int partition) {
        // The ordered store makes earlier writes visible before the new partition to a reader that
        // uses a volatile load.
        buffer.putIntOrdered(0, partition);
    }

    @Override
    public void close() {
        IoUtil.unmap(buffer);
    }

}
