/*
 * Checks the usable space of the file store that holds the image's directory against the size of
 * one segment, and throws JournalException when there is less.
 */
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.JournalException;
import lansaren.anvil.util.LangUtil;

import java.nio.file.Files;

/**
 * Checks that the journal's file store can take another segment.
 */
public final class JournalStorage {

    private final JournalImage image;

    public JournalStorage(final JournalImage image) {
        this.image = image;
    }

    public void verify() {
        final long usable;
        try {
            usable = Files.getFileStore(image.directory()).getUsableSpace();
        } catch (final Throwable e) {
            // Any failure to reach the file store, including a checked IOException, is rethrown
            // unchanged and unchecked.
            throw LangUtil.rethrowUnchecked(e);
        }
        // Equal space passes, so exactly one segment's size is enough.
        if (usable < image.segmentSize()) {
            throw new JournalException("Not enough space for a segment of " + image.segmentSize() +
                    " in: " + image.directory() + ". Usable: " + usable);
        }
    }

}
