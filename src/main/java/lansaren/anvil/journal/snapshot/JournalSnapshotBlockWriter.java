/*
 * Writes snapshot data to a file that must not exist yet, either a chosen slice of a buffer or
 * whatever remains in a ByteBuffer. I/O errors come out unchecked.
 */
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.io.IoUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class JournalSnapshotBlockWriter implements AutoCloseable {
  private final FileChannel channel;

  public JournalSnapshotBlockWriter(Path file) {
    IoUtil.createParentDirectories(file);

    // CREATE_NEW makes opening fail if the snapshot file is already there.
    this.channel = IoUtil.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
  }

  public void write(Buffer block, int blockOffset, int blockLength) {
    ByteBuffer buffer = block.byteBuffer();
    // The limit is set before the position because a position beyond the old limit would throw;
    // e.g. offset 100 with length 50 gives limit 150, then position 100.
    buffer.limit(blockOffset + blockLength);
    buffer.position(blockOffset);
    try {
      channel.write(buffer);
    } catch (Throwable e) {
      LangUtil.rethrowUnchecked(e);
    }
  }

  public void write(ByteBuffer block) {
    try {
      channel.write(block);
    } catch (Throwable e) {
      LangUtil.rethrowUnchecked(e);
    }
  }

  @Override
  public void close() {
    CloseHelper.close(channel);
  }
}
