/*
 * Recycles a ring of memory-mapped journal segments. Once the consumer has passed the oldest dirty
 * segment and the producer is at least two segments further on, swap remaps that segment's ring
 * slot onto the file region of the segment one full ring later, publishes the slot's new tail and
 * advances the dirty pointer. One channel stays open on the partition file being mapped into and
 * is replaced when a remapped segment starts a new partition.
 */
package lansaren.anvil.journal.image;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.io.IoUtil;
import lansaren.anvil.util.pointer.IntPointer;
import lansaren.anvil.util.pointer.LongPointer;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class JournalSwapper implements AutoCloseable {
  private final JournalImage image;
  private final JournalStorage storage;
  private final Path directory;
  private final int segmentSize;
  private final int segmentShift;
  private final long partitionSize;
  private final long partitionMask;
  private final int partitionShift;
  /**
   * Partition file that the next remap maps from; onPartitionSwap replaces it and close releases
   * it.
   */
  private FileChannel channel;

  public JournalSwapper(JournalImage image) {
    Path directory = image.directory();
    int partitionShift = image.partitionShift();
    int segmentCount = image.segmentCount();
    int segmentShift = image.segmentShift();

    // The newest mapped segment is dirty + segmentCount - 1, so swaps that stay in its partition
    // reuse this channel; without CREATE that file must already exist.
    int segmentTail = image.dirtySegmentPointer().getWeak() + segmentCount - 1;
    long segmentTailPosition = Journal.position(segmentTail, segmentShift);
    int partition = Journal.partition(segmentTailPosition, partitionShift);
    Path dataFile = Journal.dataFile(directory, partition);
    FileChannel channel = IoUtil.open(dataFile, StandardOpenOption.READ, StandardOpenOption.WRITE);

    this.image = image;
    this.storage = new JournalStorage(image);
    this.directory = directory;
    this.segmentSize = image.segmentSize();
    this.segmentShift = image.segmentShift();
    this.partitionSize = image.partitionSize();
    this.partitionMask = image.partitionMask();
    this.partitionShift = partitionShift;
    this.channel = channel;
  }

  @Override
  public void close() {
    CloseHelper.close(channel);
  }

  public int swap() {
    IntPointer dirtySegmentPointer = image.dirtySegmentPointer();
    int candidate = dirtySegmentPointer.getWeak();
    long consumerPosition = image.consumerPositionPointer().getVolatile();
    int consumerSegment = Journal.segment(consumerPosition, segmentShift);

    int swapped = 0;

    // Only segments wholly behind the consumer may be reused, e.g. with the consumer in segment 7
    // the candidate must be 6 or lower.
    if (candidate < consumerSegment) {
      int producerSegment = image.activeSegmentPointer().getVolatile();
      // do not touch an active segment or an active prefetch segment
      if (candidate < producerSegment - 1) {
        storage.verify();

        JournalSegment[] segments = image.segments();
        int segmentIndexMask = image.segmentIndexMask();

        JournalSegment segment = segments[candidate & segmentIndexMask];
        LongPointer tail = segment.tailPointer();
        // With 4 slots, mask 3 and candidate 5, slot 1 is remapped to hold segment 9.
        int segmentNext = candidate + segments.length;

        long segmentNextTail = Journal.segmentTail(segmentNext);
        onSegmentSwap(segment, segmentNext);
        // The tail is published only after the remap, and the dirty pointer moves last, so this
        // slot is not picked again before its new mapping is in place.
        tail.setOrdered(segmentNextTail);

        dirtySegmentPointer.setOrdered(candidate + 1);
        swapped++;
      }
    }
    return swapped;
  }

  private void onSegmentSwap(JournalSegment segment, int segmentNext) {
    long position = Journal.position(segmentNext, segmentShift);
    long partitionOffset = Journal.partitionOffset(position, partitionMask);

    // An offset of zero means segmentNext begins a partition, so the channel must switch files
    // before mapping.
    if (partitionOffset == 0L) {
      onPartitionSwap(position);
    }

    // The file grows only when the new segment would end past its current size.
    long partitionEnd = partitionOffset + segmentSize;
    if (partitionEnd > IoUtil.size(channel)) {
      IoUtil.resize(channel, partitionEnd);
    }

    AtomicBuffer buffer = segment.buffer();
    IoUtil.unmap(buffer);
    long segmentAddress = IoUtil.map(channel, partitionOffset, segmentSize);
    buffer.wrap(segmentAddress, segmentSize);
    IoUtil.allocatePages(buffer);
  }

  private void onPartitionSwap(long position) {
    // Only one partition file is held open at a time; CREATE is needed because the next partition
    // may have no file yet.
    CloseHelper.close(channel);

    int partition = Journal.partition(position, partitionShift);
    Path file = Journal.dataFile(directory, partition);
    channel = IoUtil.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
  }
}
