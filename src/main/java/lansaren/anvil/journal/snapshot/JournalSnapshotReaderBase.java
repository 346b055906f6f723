/*
 * Opens a snapshot file read-only under a lock from Journal.tryLock and checks its 256-byte
 * header. The header supplies the segment size, the record header length and the snapshot's
 * metadata. It also sizes the direct read buffer that subclasses fill from the channel and parse.
 */
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalException;
import lansaren.anvil.journal.JournalRecord;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public abstract class JournalSnapshotReaderBase implements AutoCloseable {
  public static final int END_OF_STREAM = -1;

  protected final Path file;
  protected final FileChannel channel;
  protected final AutoCloseable lock;
  protected final MutableBuffer buffer;
  protected final ByteBuffer byteBuffer;

  protected final int segmentSize;
  protected final int headerLength;
  protected final long snapshotSize;
  protected final long snapshotPosition;
  protected final long snapshotTimestamp;
  protected final int snapshotPartition;
  /**
   * File offset of the next unread byte: 256 after the header, or 0 when positionAtBegin is set.
   */
  protected long position;
  protected final boolean shareSnapshot;

  public JournalSnapshotReaderBase(Path file, boolean positionAtBegin) {
    this(file, positionAtBegin, false);
  }

  public JournalSnapshotReaderBase(Path file, boolean positionAtBegin, boolean shareSnapshot) {
    this.shareSnapshot = shareSnapshot;
    ByteBuffer header = ByteBuffer.allocateDirect(256);

    FileChannel channel = null;
    AutoCloseable lock = null;
    long position = 256L;

    try {
      channel = FileChannel.open(file, StandardOpenOption.READ);

      // shareSnapshot is passed on to Journal.tryLock, and a null result means no lock was
      // obtained.
      lock = Journal.tryLock(file, channel, shareSnapshot);

      if (lock == null) {
        throw new JournalException("Can't acquire shared file lock: " + file);
      }

      channel.read(header);

      // The header must arrive in full from a single read, otherwise construction fails.
      if (header.position() != 256) {
        throw new JournalException("Header is broken");
      }

      // The ByteBuffer keeps its default big-endian order, so header fields are read big-endian,
      // and the recorded length must equal the file size exactly.
      long snapshotLength = header.getLong(64);

      long fileSize = channel.size();
      if (snapshotLength != fileSize) {
        throw new JournalException("Snapshot length: " + snapshotLength + " doesn't match with file size: " + fileSize);
      }

      // Reading the header left the channel at 256, so this rewind is what makes the header bytes
      // readable as data.
      if (positionAtBegin) {
        channel.position(0);
        position = 0;
      }
    } catch (Throwable e) {
      // Lock and channel are closed in that order before the error reaches
      // LangUtil.rethrowUnchecked.
      CloseHelper.close(lock, channel);
      LangUtil.rethrowUnchecked(e);
    }

    this.file = file;
    this.channel = channel;
    this.lock = lock;

    this.segmentSize = header.getInt(12);
    // The byte at 60 is a code that JournalRecord.headerLength turns into the per-record header
    // length.
    this.headerLength = JournalRecord.headerLength(header.get(60));

    this.snapshotSize = header.getLong(64);
    this.snapshotPosition = header.getLong(72);
    this.snapshotTimestamp = header.getLong(80);
    this.snapshotPartition = header.getInt(88);

    // One segment of buffer caps the longest record a subclass can accept.
    this.byteBuffer = BufferUtil.allocateDirectAligned(segmentSize, 128);
    this.buffer = new UnsafeBuffer(byteBuffer);

    this.position = position;
  }

  public Path file() {
    return file;
  }

  public long filePosition() {
    return position;
  }

  public long snapshotSize() {
    return snapshotSize;
  }

  public long snapshotPosition() {
    return snapshotPosition;
  }

  public long snapshotTimestamp() {
    return snapshotTimestamp;
  }

  public int snapshotPartition() {
    return snapshotPartition;
  }

  @Override
  public void close() {
    CloseHelper.close(lock, channel);
  }
}
