/*
 * Reads snapshot records in order after the 256-byte header, one buffer of data at a time. It
 * checks each record's type, length and, with 16-byte headers, its CRC32, then passes the payload
 * to a handler. offset marks the first unread byte in the buffer and byteBuffer.position marks the
 * end of the filled data.
 */
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.journal.JournalException;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

import java.nio.file.Path;

public final class JournalSnapshotReader extends JournalSnapshotReaderBase {
  /**
   * Start of the first unconsumed record within buffer; the channel is read only while it is 0.
   */
  private int offset;

  public JournalSnapshotReader(Path file) {
    super(file, false);
  }
  public JournalSnapshotReader(Path file, boolean shareSnapshot) {
    super(file, false, shareSnapshot);
  }

  /**
   * Moves back to the first record after the header and drops any buffered data.
   */
  public void reset() {
    try {
      byteBuffer.clear();
      channel.position(256L);
      offset = 0;
      position = 256L;
    } catch (Throwable e) {
      LangUtil.rethrowUnchecked(e);
    }
  }

  public int read(MessageHandler handler) {
    return read(handler, Integer.MAX_VALUE);
  }

  public int read(MessageHandler handler, int messagesLimit) {
    try {
      return doRead(handler, messagesLimit);
    } catch (Throwable e) {
      throw LangUtil.rethrowUnchecked(e);
    }
  }

  private int doRead(MessageHandler handler, int messagesLimit) throws Throwable {
    // END_OF_STREAM only when the file is exhausted and nothing is left in the buffer.
    if (offset == 0 && channel.read(byteBuffer) < 0 && byteBuffer.position() == 0) {
      return END_OF_STREAM;
    }

    int remaining = byteBuffer.position() - offset;
    int messages = 0;
    while (remaining >= headerLength && messages < messagesLimit) {
      int recordOffset = offset;

      int recordLength = buffer.getInt(recordOffset);
      int recordType = buffer.getInt(recordOffset + 4);
      // A record longer than the buffer could never fit, so it is reported as corruption rather
      // than waited on.
      if (recordType < 0 || recordLength < headerLength || recordLength > buffer.capacity()) {
        throw new JournalException("Journal snapshot is corrupted." +
                " Snapshot: " + file.getFileName() +
                ". Position: " + position +
                ". Record type: " + recordType +
                ". Record length: " + recordLength +
                ". Min record length: " + headerLength +
                ". Max record length: " + buffer.capacity()
        );
      }

      if (recordLength <= remaining) {
        // Records are padded to a multiple of the header length, e.g. length 21 with a 16-byte
        // header takes 32 bytes, and the CRC covers bytes 16 to 32 including the padding.
        int recordLengthAligned = BitUtil.align(recordLength, headerLength);

        // full header carries a CRC32 of the record body
        if (headerLength == 16) {
          int expected = buffer.getInt(recordOffset + 12);
          int actual = JournalSnapshot
              .computeCrc32Checksum(buffer, recordOffset + 16, recordLengthAligned - 16);

          if (actual != expected) {
            throw new JournalException("Journal snapshot is corrupted." +
                    " Snapshot: " + file.getFileName() +
                    ". Position: " + position +
                    ". Record type: " + recordType +
                    ". Record length: " + recordLength +
                    ". Checksum: " + BitUtil.toHexString(expected) + " != " + BitUtil.toHexString(actual));
          }
        }

        // Offsets move past the record before the handler runs; the handler gets payload length 5
        // for that 21-byte record.
        offset += recordLengthAligned;
        remaining -= recordLengthAligned;

        handler.onMessage(recordType, buffer, recordOffset + headerLength, recordLength - headerLength);
        messages++;

        position += recordLengthAligned;
        continue;
      }

      break; // not enough data for reading next message
    }

    // Stopping short of the limit means the next record is incomplete, so its partial bytes move
    // to the front and the next call fills the buffer after them.
    if (messages < messagesLimit) {
      buffer.putBytes(0, buffer, offset, remaining);
      byteBuffer.position(remaining);
      offset = 0;
    }
    return messages;
  }
}
