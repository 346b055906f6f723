/*
 * Round-trip tests for journal writing and reading. Records of varied length are written, each
 * logged as a type:length:hash string with its start position, then read back and compared in
 * order. Cases cover padding across segments and partitions, reopening, metadata after writes,
 * reads limited by count or position, seeks, corrupt records and lock sharing.
 */
package lansaren.anvil.journal;

import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.io.IoUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static lansaren.anvil.journal.JournalReader.END_OF_STREAM;
import static org.junit.jupiter.api.Assertions.*;

class JournalWriterReaderTest {
    static final int S = 4096;
    static final long P = 65536;
    @TempDir
    Path dir;
    final List<String> want = new ArrayList<>(), got = new ArrayList<>();
    final List<Long> at = new ArrayList<>();
    /**
     * Hashes the delivered bytes, so content is compared and not just length.
     */
    final MessageHandler h = (t, b, o, l) -> {
        byte[] a = new byte[l];
        b.getBytes(o, a, 0, l);
        got.add(t + ":" + l + ":" + Arrays.hashCode(a));
    };

    static JournalWriter create(Path d, boolean cs, long start) {
        return new JournalWriter(d, 1, 4, S, P, 7, cs, start);
    }

    void fill(JournalWriter w, long until) {
        while (w.position() < until) {
            // Body length cycles by i * 53 % 700: record 14 gets 42 bytes and record 0 gets none.
            // The type is i % 7.
            int i = want.size(), n = i * 53 % 700;
            byte[] b = new byte[n + 3];
            for (int k = 0; k < n; k++) b[k + 3] = (byte) (i + k);
            // The source bytes start at offset 3, which checks that the offset is honoured.
            at.add(w.write(i % 7, new UnsafeBuffer(ByteBuffer.wrap(b)), 3, n));
            want.add(i % 7 + ":" + n + ":" + Arrays.hashCode(Arrays.copyOfRange(b, 3, n + 3)));
        }
    }

    void readAll(JournalReader r) {
        for (int i = 0; r.read(h) != END_OF_STREAM; i++) assertTrue(i < 1000);
        assertEquals(want, got);
    }

    static void assertSizes(Path d, int p, long... sizes) throws Exception {
        for (int i = 0; i < sizes.length; i++) assertEquals(sizes[i], Files.size(Journal.dataFile(d, p + i)));
    }

    @Test
    void writesThenReadsBack() {
        try (JournalWriter w = create(dir, false, 0)) { fill(w, 3000); }
        try (JournalReader r = new JournalReader(dir)) { readAll(r); }
    }

    @Test
    void padsAcrossSegmentsAndPartitionsClosesAndReopens() throws Exception {
        Path d = null;
        for (int c = 0; c < 4; c++) {
            boolean cs = c % 2 == 1;
            // Cases 0 and 1 start at 0, and cases 2 and 3 start at 2 * P in partition 2. Odd cases
            // use checksums.
            long s = c / 2 * 2 * P, end;
            int p = (int) (s / P);
            d = dir.resolve("j" + c);
            want.clear(); got.clear(); at.clear();
            try (JournalWriter w = create(d, cs, s)) { fill(w, s + 13 * S + 100); end = w.position(); }
            // After 13 segments and a bit, the first data file already has size P and the next has
            // size S.
            assertSizes(d, p, P, S);
            for (int k = 0; k < 2; k++) {
                // Reopening without settings must resume at the saved end. The second round
                // crosses into the next partition at s + 16 * S.
                try (JournalWriter w = new JournalWriter(d)) {
                    assertEquals(end, w.position());
                    fill(w, k == 0 ? end + 1 : s + 17 * S + 100);
                    end = w.position();
                }
            }
            assertSizes(d, p, P, 5 * S);
            AtomicBuffer m = IoUtil.mapExistingFile(Journal.metaFile(d));
            // The segment index counts from the journal's start, not the partition's, matching
            // what the metadata reports.
            int seg = (int) (end / S);
            assertEquals(end, Journal.consumerPosition(m));
            assertEquals(seg, Journal.activeSegment(m));
            assertEquals(seg, Journal.dirtySegment(m));
            for (int i = 0; i < 4; i++)
                assertEquals(Journal.segmentTail(seg + i, i == 0 ? (int) (end % S) : 0), Journal.segmentTail(seg + i & 3, m));
            try (JournalReader r = new JournalReader(d, s)) { readAll(r); }
            // Sets a consumer position that disagrees with the rest of the metadata. at is cleared
            // each case, so the writer below refuses the last case's record 3.
            Journal.consumerPosition(at.get(3), m);
            IoUtil.unmap(m);
        }
        Path last = d;
        Exception e = assertThrows(IllegalArgumentException.class, () -> new JournalWriter(last));
        assertTrue(e.getMessage().startsWith("Consumer position: " + at.get(3) + " doesn't match"), e.getMessage());
    }

    @Test
    void readsByLimitsAndSeeks() {
        try (JournalWriter w = create(dir, false, 0)) { fill(w, P + S); }
        try (JournalReader r = new JournalReader(dir)) {
            assertEquals(3, r.read(h, 3));
            // The long cast selects the position limit, so records 3 and 4 are read and the reader
            // stops at record 5's start.
            assertEquals(2, r.read(h, (long) at.get(5)));
            assertEquals(at.get(5), r.position());
            assertEquals(want.subList(0, 5), got);
            readAll(r);
            assertEquals(END_OF_STREAM, r.read(h, Long.MAX_VALUE));
            // Seeks go forward to the last record, across the partition boundary, and then back
            // again.
            for (int k : new int[]{2, at.size() - 1, 3}) {
                got.clear();
                r.position(at.get(k));
                assertEquals(1, r.read(h, 1));
                assertEquals(want.get(k), got.get(0));
            }
            long end = r.positionEnd();
            r.position(end);
            assertEquals(END_OF_STREAM, r.read(h));
            assertTrue(assertThrows(IllegalArgumentException.class, () -> r.position(-1)).getMessage().startsWith("Position is negative"));
            assertTrue(assertThrows(IllegalArgumentException.class, () -> r.position(end + 1)).getMessage().contains("more than"));
        }
    }

    @Test
    void refusesCorruptRecords() {
        try (JournalWriter w = create(dir, true, 0)) { fill(w, 1000); }
        AtomicBuffer data = IoUtil.mapExistingFile(Journal.dataFile(dir, 0));
        try (JournalReader r = new JournalReader(dir)) {
            int p = (int) (long) at.get(2);
            // Changes a byte 20 into record 2 so its checksum fails, then restores it so the next
            // read reaches record 3.
            data.putByte(p + 20, (byte) (data.getByte(p + 20) + 1));
            assertCorrupt(r, p, "Checksum");
            data.putByte(p + 20, (byte) (data.getByte(p + 20) - 1));
            p = (int) (long) at.get(3);
            // A length of 12 is below the minimum record length.
            data.putInt(p, 12);
            assertCorrupt(r, p, "Min record length");
        } finally {
            IoUtil.unmap(data);
        }
    }

    void assertCorrupt(JournalReader r, long p, String why) {
        String m = assertThrows(JournalException.class, () -> readAll(r)).getMessage();
        assertTrue(m.contains("Position: " + p + ".") && m.contains(why), m);
    }

    @Test
    void sharesPartitionLockOnlyWhenAsked() {
        try (JournalWriter w = create(dir, false, 0)) { fill(w, 1000); }
        // With the third argument true, two readers of partition 0 hold the lock together.
        try (JournalReader a = new JournalReader(dir, 0, true); JournalReader b = new JournalReader(dir, 0, true)) {
            readAll(a);
            got.clear();
            readAll(b);
        }
        try (JournalReader a = new JournalReader(dir)) {
            // A default reader holds the lock, so a second default reader can't open.
            Exception e = assertThrows(JournalException.class, () -> new JournalReader(dir));
            assertTrue(e.getMessage().startsWith("Can't acquire shared file lock"), e.getMessage());
        }
        new JournalReader(dir).close();
    }
}
