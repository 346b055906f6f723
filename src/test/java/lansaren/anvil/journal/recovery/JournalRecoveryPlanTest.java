/*
 * Tests recovery steps that move a file and rewrite the metadata, the partition data and a fence
 * file. The main case cuts a seven-record journal back to its first record and checks the
 * rewritten files. It also checks that the steps print their settings and that a writer then
 * resumes at the cut. Other cases check partition resizing and zeroing, and the failures of a move
 * and a fence edit.
 */
package lansaren.anvil.journal.recovery;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalReader;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.recovery.JournalRecoveryPlan.*;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class JournalRecoveryPlanTest {

    @TempDir
    Path dir;

    @Test
    void planCutsJournalBackToEarlierRecord() throws Exception {
        try (JournalWriter w = new JournalWriter(dir, 1, 4, 64, 256, 0, true, 0)) {
            for (int i = 1; i <= 7; i++) write(w, i); // 32-byte records, up to segment 3
        }
        Path meta = Journal.metaFile(dir), data = Journal.dataFile(dir, 0), stray = Journal.dataFile(dir, 1);
        Path bak = dir.resolve("bak"), fence = dir.resolve("fence");
        Files.write(fence, new byte[]{-1, -1, -1, -1});
        // Slot 0 gets 32, the end of the one kept record, and slots 1 to 3 hold i shifted into the
        // high 32 bits.
        long[] tails = {32, 1L << 32, 2L << 32, 3L << 32};
        JournalRecoveryPlan plan = new JournalRecoveryPlan(List.of(new MoveFileStep(stray, bak),
                new CorrectMetaStep(meta, 0, 0, 32, tails), new CorrectPartitionStep(data, 256, 32, 224),
                new CorrectFenceStep(fence, 2)));
        // Steps run in list order.
        for (Step step : plan.getSteps()) step.execute();

        assertEquals(List.of("Move File: " + stray + " -> " + bak,
                "Correct Meta: " + meta + " <- (dirtySegment: 0, activeSegment: 0, consumerPosition: 32, segmentTails: "
                        + "[32, 4294967296, 8589934592, 12884901888])",
                "Correct Partition: " + data + " <- (zeroOffset: 32, zeroLength: 224, fileSize: 256)",
                "Correct Fence: " + fence + " <- (partition: 2)"), plan.getSteps().stream().map(Object::toString).toList());
        assertTrue(Files.exists(bak) && !Files.exists(stray));
        // The fence and metadata are read in native byte order, and the tails sit at byte 512
        // onward, 8 bytes each.
        assertEquals(2, nativeBytes(fence).getInt(0));
        for (int i = 0; i < 4; i++) assertEquals(tails[i], nativeBytes(meta).getLong(512 + 8 * i));
        assertEquals(List.of(1), read());
        try (JournalWriter w = new JournalWriter(dir)) {
            // The writer resumes at the cut, so the new record starts at 32.
            assertEquals(32, write(w, 9));
        }
        assertEquals(List.of(1, 9), read());
        byte[] bytes = Files.readAllBytes(data);
        assertEquals(256, bytes.length);
        // Record 9 fills bytes 32 to 63, and everything after it stays zeroed.
        for (int i = 64; i < 256; i++) assertEquals(0, bytes[i], "byte " + i);
    }

    @Test
    void partitionStepCreatesOrResizesAndZeroesOnlyTheRange() throws Exception {
        Path file = dir.resolve("p");
        // A missing file is created at the given size, all zeros, with an empty zero range.
        new CorrectPartitionStep(file, 48, 0, 0).execute();
        assertArrayEquals(new byte[48], Files.readAllBytes(file));
        byte[] ones = new byte[100];
        Arrays.fill(ones, (byte) 1);
        Files.write(file, ones);
        // Shrinks 100 bytes of ones to 64 and zeroes only bytes 8 to 23.
        new CorrectPartitionStep(file, 64, 8, 16).execute();
        byte[] expected = Arrays.copyOf(ones, 64);
        Arrays.fill(expected, 8, 24, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(file));
    }

    @Test
    void moveOntoExistingTargetAndMissingFenceFail() throws Exception {
        Path a = Files.write(dir.resolve("a"), new byte[]{1}), b = Files.write(dir.resolve("b"), new byte[]{2});
        // A move never overwrites: it throws, and both files keep their bytes.
        assertThrows(FileAlreadyExistsException.class, () -> new MoveFileStep(a, b).execute());
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(a));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(b));
        Path fence = dir.resolve("fence");
        // The fence step won't create a missing file.
        assertThrows(NoSuchFileException.class, () -> new CorrectFenceStep(fence, 1).execute());
        assertFalse(Files.exists(fence));
    }

    private static long write(JournalWriter w, int value) {
        UnsafeBuffer b = new UnsafeBuffer(ByteBuffer.allocateDirect(4));
        b.putInt(0, value);
        return w.write(1, b, 0, 4);
    }

    private static ByteBuffer nativeBytes(Path file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.nativeOrder());
    }

    private List<Integer> read() {
        List<Integer> values = new ArrayList<>();
        try (JournalReader r = new JournalReader(dir)) {
            while (r.read((type, b, o, l) -> values.add(b.getInt(o))) != JournalReader.END_OF_STREAM) ;
        }
        return values;
    }
}
