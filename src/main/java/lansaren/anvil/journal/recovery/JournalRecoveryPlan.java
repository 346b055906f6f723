/*
 * Holds an ordered list of repair steps for a journal directory, where each step performs one
 * concrete fix when run. A step can move a file, rewrite the meta file's dirty segment, active
 * segment, consumer position and segment tails, resize a partition file and zero a byte range in
 * it, or set the partition recorded in a fence file. The plan only stores the steps; running them
 * in list order is left to whoever reads getSteps.
 */
package lansaren.anvil.journal.recovery;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.io.IoUtil;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

public class JournalRecoveryPlan {

  /**
   * A single repair action that may throw any exception and stop the caller's run of the plan.
   */
  public interface Step {
    void execute() throws Exception;
  }

  public static final class MoveFileStep implements Step {
    private final Path source;
    private final Path target;

    public MoveFileStep(Path source, Path target) {
      this.source = source;
      this.target = target;
    }

    @Override
    public void execute() throws Exception {
      // Without copy options Files.move fails when the target already exists instead of replacing
      // it.
      Files.move(source, target);
    }

    @Override
    public String toString() {
      return "Move File: " + source + " -> " + target;
    }
  }

  public static final class CorrectMetaStep implements Step {
    private final Path file;
    private final int dirtySegment;
    private final int activeSegment;
    private final long consumerPosition;
    /**
     * Element i is written as the tail of segment slot i, so the array length sets how many tails
     * are rewritten.
     */
    private final long[] segmentTails;

    public CorrectMetaStep(Path file, int dirtySegment, int activeSegment, long consumerPosition, long[] segmentTails) {
      this.file = file;
      this.dirtySegment = dirtySegment;
      this.activeSegment = activeSegment;
      this.consumerPosition = consumerPosition;
      this.segmentTails = segmentTails;
    }

    @Override
    public void execute() throws Exception {
      // Fields are written straight into the mapped meta file, and the finally block releases the
      // mapping even if a write throws.
      AtomicBuffer meta = IoUtil.mapExistingFile(file);
      try {
        Journal.dirtySegment(dirtySegment, meta);
        Journal.activeSegment(activeSegment, meta);
        Journal.consumerPosition(consumerPosition, meta);

        for (int i = 0; i < segmentTails.length; i++) {
          Journal.segmentTail(i, segmentTails[i], meta);
        }
      } finally {
        IoUtil.unmap(meta);
      }
    }

    @Override
    public String toString() {
      return "Correct Meta: " + file + " <- (dirtySegment: " + dirtySegment +
          ", activeSegment: " + activeSegment +
          ", consumerPosition: " + consumerPosition +
          ", segmentTails: " + Arrays.toString(segmentTails) + ")";
    }
  }

  public static final class CorrectPartitionStep implements Step {
    private final Path file;
    private final long fileSize;
    private final long zeroOffset;
    private final long zeroLength;

    public CorrectPartitionStep(Path file, long fileSize, long zeroOffset, long zeroLength) {
      this.file = file;
      this.fileSize = fileSize;
      this.zeroOffset = zeroOffset;
      this.zeroLength = zeroLength;
    }

    @Override
    public void execute() throws Exception {
      // CREATE lets the step rebuild a missing partition file, and resizing comes first so the
      // zeroed range can lie inside the new size.
      try (FileChannel channel = IoUtil.open(file, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
        IoUtil.resize(channel, fileSize);
        IoUtil.fill(channel, zeroOffset, zeroLength, (byte) 0);
      }
    }

    @Override
    public String toString() {
      return "Correct Partition: " + file + " <- (zeroOffset: " + zeroOffset +
          ", zeroLength: " + zeroLength +
          ", fileSize: " + fileSize + ")";
    }
  }

  public static final class CorrectFenceStep implements Step {
    private final Path file;
    private final int partition;

    public CorrectFenceStep(Path file, int partition) {
      this.file = file;
      this.partition = partition;
    }

    @Override
    public void execute() throws Exception {
      // The fence is closed by try-with-resources right after its partition is set.
      try (JournalFence fence = JournalFence.createExisting(file, false)) {
        fence.partition(partition);
      }
    }

    @Override
    public String toString() {
      return "Correct Fence: " + file + " <- (partition: " + partition + ")";
    }
  }

  /**
   * Kept as the caller's list without a copy, so later changes to that list show up in getSteps.
   */
  private final List<Step> steps;

  public JournalRecoveryPlan(List<Step> steps) {
    this.steps = steps;
  }

  public List<Step> getSteps() {
    return steps;
  }
}
