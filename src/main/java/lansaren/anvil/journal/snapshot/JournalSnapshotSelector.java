package lansaren.anvil.journal.snapshot;

import java.nio.file.Path;

/**
 * Picks the snapshot to load before the journal.
 */
@FunctionalInterface
public interface JournalSnapshotSelector {

    /**
     * The snapshot file of the journal in directory, or null for none.
     */
    Path select(Path directory);

}
