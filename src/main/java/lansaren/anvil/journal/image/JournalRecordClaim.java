/*
 * Keeps the buffer, position, header length, type and message length of one record. Only code in
 * this package can call wrap, and it refills the same claim for each new record.
 */
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.JournalRecord;
import lansaren.anvil.util.buffer.AtomicBuffer;

/**
 * Space claimed for one record: the message is written at messageOffset, then commit publishes it.
 */
public final class JournalRecordClaim {

    private AtomicBuffer buffer;
    private int recordOffset;
    private int headerLength;
    private int type;
    private int length;

    void wrap(final AtomicBuffer buffer, final int recordOffset, final int headerLength, final int type, final int length) {
        this.buffer = buffer;
        this.recordOffset = recordOffset;
        this.headerLength = headerLength;
        this.type = type;
        this.length = length;
    }

    public AtomicBuffer buffer() {
        return buffer;
    }

    public int messageOffset() {
        // The message begins right after the header: recordOffset 64 with a 16-byte header gives
        // 80.
        return recordOffset + headerLength;
    }

    public void commit() {
        // The committed length includes the header, so 20 message bytes under a 16-byte header
        // commit 36.
        JournalRecord.commit(buffer, recordOffset, headerLength, type, headerLength + length);
    }

}
