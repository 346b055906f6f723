package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.MutableBuffer;

/**
 * A record: length int @0 (header included, unaligned), type int @4 and, in a 16-byte header, the
 * CRC32 of the aligned body @12. Records are aligned to the header length; type -1 pads a segment to
 * its end and carries no checksum.
 */
public final class JournalRecord {

    public static final int PADDING_TYPE = -1;

    private JournalRecord() {
    }

    public static int headerLength(final byte flags) {
        return headerLength(Journal.checksum(flags));
    }

    public static int headerLength(final boolean checksum) {
        return checksum ? 16 : 8;
    }

    /**
     * The longest payload that one segment holds, whatever the header.
     */
    public static int maxMessageLength(final int segmentSize) {
        return segmentSize - 16;
    }

    /**
     * Writes the type, the checksum when the header has one, then the length last with an ordered
     * write, so a reader that sees the length sees the whole record.
     */
    public static void commit(final AtomicBuffer buffer, final int recordOffset, final int headerLength, final int type, final int length) {
        buffer.putInt(recordOffset + 4, type);
        if (headerLength == 16 && type != PADDING_TYPE) {
            final int body = BitUtil.align(length, headerLength) - headerLength;
            buffer.putInt(recordOffset + 12, JournalSnapshot.computeCrc32Checksum(buffer, recordOffset + headerLength, body));
        }
        buffer.putIntOrdered(recordOffset, length);
    }

    public static void verifyRecord(
            final long position, final int headerLength,
            final int recordType, final int recordOffset, final int recordLength,
            final int recordLengthAligned, final int recordLengthMax, final MutableBuffer segment) {
        if (recordLength < headerLength || recordLengthAligned > recordLengthMax || recordType < PADDING_TYPE) {
            throw new JournalException("Journal is corrupted. Position: " + position +
                    ". Record type: " + recordType +
                    ". Record length: " + recordLength +
                    ". Min record length: " + headerLength +
                    ". Max record length: " + recordLengthMax);
        }
        if (headerLength == 16 && recordType != PADDING_TYPE) {
            final int expected = segment.getInt(recordOffset + 12);
            final int actual = JournalSnapshot.computeCrc32Checksum(segment, recordOffset + 16, recordLengthAligned - 16);
            if (expected != actual) {
                throw new JournalException("Journal is corrupted. Position: " + position +
                        ". Record type: " + recordType +
                        ". Record length: " + recordLength +
                        ". Checksum: " + BitUtil.toHexString(expected) + " != " + BitUtil.toHexString(actual));
            }
        }
    }

}
