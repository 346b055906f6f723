package lansaren.anvil.journal;

import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;

import java.nio.file.Path;

/**
 * Appends records to a journal from one thread.
 * <p>
 * !NOT THREAD SAFE!
 */
public final class JournalWriter extends JournalWriterBase {

    public JournalWriter(final Path directory) {
        super(directory);
    }

    public JournalWriter(
        final Path directory, final int version, final int segmentCount, final int segmentSize, final long partitionSize,
        @Timestamp final long creationTime, final boolean checksum, final long position) {
        super(directory, version, segmentCount, segmentSize, partitionSize, creationTime, checksum, position);
    }

    /**
     * Writes one record and returns its position. A record that doesn't fit in the rest of the
     * segment is preceded by a padding record to the segment end.
     */
    public long write(final int messageType, final Buffer buffer, final int offset, final int length) {
        verifyMessageType(messageType);
        verifyMessageLength(length, maxMessageLength);

        final int recordLength = headerLength + length;
        final int recordLengthAligned = BitUtil.align(recordLength, headerLength);

        int recordOffset = Journal.segmentOffset(position, segmentMask);
        if (recordOffset + recordLengthAligned > segmentSize) {
            JournalRecord.commit(segment, recordOffset, headerLength, JournalRecord.PADDING_TYPE, segmentSize - recordOffset);
            position += segmentSize - recordOffset;
            onSegmentEnd();
            recordOffset = 0;
        }

        segment.putBytes(recordOffset + headerLength, buffer, offset, length);
        JournalRecord.commit(segment, recordOffset, headerLength, messageType, recordLength);

        final long recordPosition = position;
        position += recordLengthAligned;
        if (Journal.segmentOffset(position, segmentMask) == 0) {
            onSegmentEnd();
        }
        return recordPosition;
    }

}
