/*
 * Tests loading a snapshot file followed by the journal from the snapshot's position, and reading
 * either part alone. Helpers write a real journal and hand-build snapshot files. Every record
 * carries its type in the header and again as the first body int, with a body of 4 + 3 * type
 * bytes, so one handler can check each record and log its type. Broken snapshots must be refused
 * with a JournalException.
 */
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.*;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntSupplier;

import static org.junit.jupiter.api.Assertions.*;

class JournalLoaderTest {
    @TempDir Path dir;
    final List<Integer> got = new ArrayList<>();
    /**
     * Logs the type if the body is 4 + 3 * t bytes long and starts with t, else -99, so any
     * misplaced or cut record shows up in got.
     */
    final MessageHandler h = (t, b, o, l) -> got.add(l == 4 + 3 * t && b.getInt(o) == t ? t : -99);

    static long[] journal(Path d, int... types) {
        UnsafeBuffer b = new UnsafeBuffer(ByteBuffer.allocateDirect(64));
        long[] p = new long[types.length];
        try (JournalWriter w = new JournalWriter(d, 1, 4, 128, 1024, 0, true, 0)) {
            for (int i = 0; i < types.length; i++) {
                b.putInt(0, types[i]);
                // write returns the record's start position, so p[1] marks where type 2 begins;
                // the tests below use it as the snapshot position.
                p[i] = w.write(types[i], b, 0, 4 + 3 * types[i]);
            }
        }
        return p;
    }

    static Path snap(Path f, boolean crc, long pos, int... types) {
        // The record header is 16 bytes with a CRC and 8 without, and records align to it: type 10
        // needs 50 bytes, padded to 64, or 42 bytes, padded to 48.
        int h = crc ? 16 : 8, n = 0;
        UnsafeBuffer b = new UnsafeBuffer(ByteBuffer.allocateDirect(4096));
        for (int t : types) {
            int len = h + 4 + 3 * Math.abs(t), al = BitUtil.align(len, h);
            b.putInt(n, len);
            b.putInt(n + 4, t);
            b.putInt(n + h, t);
            // The CRC at n + 12 covers everything after the 16-byte header up to the aligned end,
            // padding included.
            if (crc) b.putInt(n + 12, JournalSnapshot.computeCrc32Checksum(b, n + 16, al - 16));
            n += al;
        }
        // The 256-byte header holds the total size 256 + n at 64 and the journal position at 72.
        // The values 77 and 5 are read back below as timestamp and partition, and byte 60 flags
        // CRC use.
        ByteBuffer hd = ByteBuffer.allocate(256).putInt(12, 128).put(60, (byte) (crc ? 1 : 0))
                .putLong(64, 256 + n).putLong(72, pos).putLong(80, 77).putInt(88, 5);
        try (JournalSnapshotBlockWriter w = new JournalSnapshotBlockWriter(f)) {
            w.write(hd);
            w.write(b, 0, n);
        }
        return f;
    }

    List<Integer> all(IntSupplier read) {
        got.clear();
        // Bounded loop: a reader that never returns -1 fails on the 100th call instead of hanging.
        for (int i = 0; read.getAsInt() != -1; i++) assertTrue(i < 100);
        return List.copyOf(got);
    }

    @Test
    void loaderReadsSnapshotThenJournal() {
        long[] p = journal(dir, 1, 2, 3);
        Path f = snap(dir.resolve("s"), true, p[1], 10, 11, 12);
        try (JournalLoader l = new JournalLoader(dir, d -> f)) {
            // Record 1 lies before the snapshot position p[1], so only 2 and 3 follow the
            // snapshot's records.
            assertEquals(List.of(10, 11, 12, 2, 3), all(() -> l.read(h)));
        }
    }

    @Test
    void loaderReadsPartsAloneAndReportsSnapshot() throws Exception {
        long[] p = journal(dir, 1, 2, 3);
        Path f = snap(dir.resolve("s"), false, p[1], 10, 11, 12);
        try (JournalLoader l = new JournalLoader(dir, d -> f)) {
            assertTrue(l.hasSnapshot());
            // The snapshot file position starts right after the 256-byte header and reaches the
            // file size once all records are read.
            assertEquals(List.of(f, Files.size(f), p[1], 77L, 5, 256L),
                    List.of(l.snapshotFile(), l.snapshotSize(), l.snapshotPosition(), l.snapshotTimestamp(), l.snapshotPartition(), l.snapshotFilePosition()));
            assertEquals(List.of(10, 11, 12), all(() -> l.readSnapshot(h)));
            assertEquals(Files.size(f), l.snapshotFilePosition());
            assertEquals(-1, l.readSnapshot(h));
            assertEquals(List.of(2, 3), all(() -> l.readJournal(h)));
        }
        try (JournalLoader l = new JournalLoader(dir, d -> null)) {
            assertFalse(l.hasSnapshot());
            assertEquals(List.of(1, 2, 3), all(() -> l.read(h)));
        }
        try (JournalLoader l = new JournalLoader(dir, p[1])) {
            assertEquals(List.of(2, 3), all(() -> l.read(h)));
        }
    }

    @Test
    void snapshotReaderReadsBothHeaderKindsWithLimitAndReset() {
        List<Integer> types = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        for (boolean crc : new boolean[]{true, false}) {
            Path f = snap(dir.resolve("s" + crc), crc, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
            got.clear();
            try (JournalSnapshotReader r = new JournalSnapshotReader(f)) {
                // The limit caps records per call, so the 7 remaining records then take four calls
                // of at most 2.
                assertEquals(3, r.read(h, 3));
                assertEquals(List.of(0, 1, 2), got);
                assertEquals(types.subList(3, 10), all(() -> r.read(h, 2)));
                assertEquals(-1, r.read(h));
                r.reset();
                assertEquals(types, all(() -> r.read(h)));
            }
        }
    }

    @Test
    void brokenSnapshotsAreRefused() throws Exception {
        Path f = Files.write(dir.resolve("short"), new byte[100]);
        assertTrue(refused(f).contains("Header is broken"));
        f = snap(dir.resolve("long"), false, 0, 1);
        // Eight extra bytes make the file size disagree with the size stored at offset 64.
        Files.write(f, new byte[8], StandardOpenOption.APPEND);
        assertTrue(refused(f).contains("doesn't match"));
        f = snap(dir.resolve("crc"), true, 0, 1, 2);
        byte[] b = Files.readAllBytes(f);
        b[b.length - 1]++; // padding of the last record: the CRC covers the aligned body
        assertTrue(refused(Files.write(f, b)).contains("Snapshot: crc. "));
        // A negative type is refused, and the message names the file.
        assertTrue(refused(snap(dir.resolve("neg"), false, 0, 1, -3)).contains("Snapshot: neg. "));
    }

    String refused(Path f) {
        return assertThrows(JournalException.class, () -> {
            try (JournalSnapshotReader r = new JournalSnapshotReader(f)) {
                r.read(h);
            }
        }).getMessage();
    }
}
