/*
 * Walks records in the mapped journal segment from the reader's position, passes each non-padding
 * record's payload to a MessageHandler, and advances position by the aligned record length. A call
 * never reads past the end of the current segment. It reloads the cached end position from meta
 * only when needed and moves to the next segment through onSegmentEnd when position sits on a
 * segment boundary. It returns the number of messages delivered, or END_OF_STREAM when nothing
 * lies beyond the position.
 */
package lansaren.anvil.journal;

import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import java.nio.file.Path;

public final class JournalReader extends JournalReaderBase {

    /**
     * Returned instead of a count when there is no data past the position; a call can also return
     * 0, for example when it only skipped padding or was given a message limit of 0.
     */
    public static final int END_OF_STREAM = -1;

    public JournalReader(final Path directory) {
        super(directory);
    }

    public JournalReader(final Path directory, final long position) {
        super(directory, position);
    }

    public JournalReader(final Path directory, final long position, final boolean sharePartition) {
        super(directory, position, sharePartition);
    }

    public int read(final MessageHandler handler) {
        return read(handler, Integer.MAX_VALUE);
    }

    public int read(final MessageHandler handler, final int messagesLimit) {
        int messagesRead = 0;

        // load the latest position
        if (position == positionEndCache) {
            // The volatile end is reloaded only once the reader has caught up with the cached
            // value, so reads that still have cached data do no volatile load.
            positionEndCache = positionPointer.getVolatile();
            if (position == positionEndCache) {
                return END_OF_STREAM;
            }
        }

        // Check if we have to fetch the next segment

        if (position == positionNextSegment) {
            // Reached only when data exists past this boundary, so the next segment is mapped
            // before its first record is read.
            onSegmentEnd();
        }

        // Calculate the limit until which we can read in the current segment

        final long positionLimit = Math.min(positionNextSegment, positionEndCache);

        // read data

        while (position < positionLimit && messagesRead < messagesLimit) {
            // positionLimit stops the loop at the segment end even when more data exists: with a
            // segment ending at 8192, position 8100 and data up to 9000, this call stops at 8192
            // and the next call maps the following segment.
            final int recordOffset = Journal.segmentOffset(position, segmentMask);
            // The header stores the record length at the record offset and the type four bytes
            // later; the length includes the header, so the payload handed on starts after
            // headerLength and is that much shorter.
            final int recordType = segment.getInt(recordOffset + 4);
            final int recordLength = segment.getInt(recordOffset);

            final int recordLengthAligned = BitUtil.align(recordLength, headerLength);
            // Bytes left before the limit, passed to verifyRecord with the header values; at
            // position 8100 with limit 8192 this is 92.
            final int recordLengthMax = (int) (positionLimit - position);

            JournalRecord.verifyRecord(position, headerLength, recordType, recordOffset, recordLength, recordLengthAligned, recordLengthMax, segment);

            // Advanced before the padding check, so padding is consumed but does not count toward
            // messagesLimit.
            position += recordLengthAligned;

            if (recordType == JournalRecord.PADDING_TYPE) {
                // padding records are skipped
                continue;
            }
            handler.onMessage(recordType, segment, recordOffset + headerLength, recordLength - headerLength);

            messagesRead++;
        }

        return messagesRead;
    }

    /**
     * Reads up to an absolute position rather than a message count; the volatile end is reloaded
     * only when the requested limit lies past the cached end, and the smaller of the two is used.
     */
    public int read(final MessageHandler handler, final long positionLimit) {
        int messagesRead = 0;

        long limit = positionLimit;

        if (limit > positionEndCache) {
            // load the latest position
            positionEndCache = positionPointer.getVolatile();
            limit = Math.min(limit, positionEndCache);
        }

        // Covers both a caller limit that is already reached and the case where no new data has
        // been written.
        if (position >= limit) {
            // No more data available
            return END_OF_STREAM;
        }

        // Check if we have to fetch the next segment

        if (position == positionNextSegment) {
            onSegmentEnd();
        }

        // Calculate the limit until which we can read in the current segment

        limit = Math.min(positionNextSegment, limit);

        // read data

        do {
            // A do-while is enough because position is below limit here: after onSegmentEnd the
            // limit is recomputed against the new segment end, which lies past position.
            final int recordOffset = Journal.segmentOffset(position, segmentMask);
            final int recordType = segment.getInt(recordOffset + 4);
            final int recordLength = segment.getInt(recordOffset);

            final int recordLengthAligned = BitUtil.align(recordLength, headerLength);
            final int recordLengthMax = (int) (limit - position);

            JournalRecord.verifyRecord(position, headerLength, recordType, recordOffset, recordLength, recordLengthAligned, recordLengthMax, segment);

            position += recordLengthAligned;

            if (recordType == JournalRecord.PADDING_TYPE) {
                // padding records are skipped
                continue;
            }
            handler.onMessage(recordType, segment, recordOffset + headerLength, recordLength - headerLength);

            messagesRead++;
        } while (position < limit);

        return messagesRead;
    }

}
