/*
 * Tests JournaledServiceProxy end to end: each offer writes a 13-byte type-7 record into a
 * journal, and a worker thread made by the proxy's thread factory decodes it and passes it through
 * the invoker to Svc. Svc stores the term only when every field matches what ENC wrote and the
 * call ran on that worker, otherwise -1, so one list of terms checks both the content and the
 * thread. After close, read() scans the same directory on its own, so a test can compare what the
 * service saw with what was kept on disk. The tests cover concurrent producers over all four offer
 * forms, window limits, close ordering, replay of earlier history and reopening a journal with
 * stray bytes past the consumer.
 */
package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.*;
import lansaren.anvil.journal.image.*;
import lansaren.anvil.message.*;
import lansaren.anvil.service.*;
import lansaren.anvil.service.proxy.ServiceInvoker;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.nio.*;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import static java.nio.file.StandardOpenOption.WRITE;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * JUnit runs each test on a separate thread and fails it after 20 seconds, so a proxy that never
 * drains or closes fails instead of hanging the build.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class JournaledServiceProxyTest {

    interface Node extends Service, NodeEventHandler {
    }

    /** Records each term, or -1 when a field decodes wrong or the call is off the worker thread. */
    public static class Svc implements Node {
        /**
         * Synchronized because the worker thread appends while the test thread polls the size in
         * waitFor.
         */
        public final List<Integer> got = Collections.synchronizedList(new ArrayList<>());
        /**
         * Assigned by the thread factory passed in open() and read on the worker thread, so
         * volatile makes the assignment visible there.
         */
        public volatile Thread worker;
        public volatile boolean closed;

        public String getName() { return "svc"; }
        public long getId() { return 1; }
        public void close() { closed = true; }

        public void onNodeStatusEvent(NodeStatusEvent e) {
            int t = e.getTerm();
            // For term 9 a good event has leader 9 % 7 = 2, node 9 % 5 = 4 and status values()[1].
            got.add(e.getLeaderNodeId() == t % 7 && e.getNodeId() == t % 5 && e.getNodeStatus() == NodeStatus.values()[t % 2]
                    && Thread.currentThread() == worker ? t : -1);
        }
    }

    /**
     * Writes 13 bytes: the term as an int at 0, term % 7 at 4, term % 5 at 8 and term % 2 as a
     * byte at 12, which is why every offer here passes length 13.
     */
    static final Encoder<Integer> ENC = (t, b, o) -> {
        b.putInt(o, t);
        b.putInt(o + 4, t % 7);
        b.putInt(o + 8, t % 5);
        b.putByte(o + 12, (byte) (t % 2));
    };
    /**
     * Yields only when called with 0 and otherwise returns at once.
     */
    public static final IdleStrategy SPIN = w -> { if (w == 0) Thread.yield(); };

    public static Path journal(Path dir) {
        // The writer is closed straight away so the proxy opens the journal through JournalImage;
        // the 42 comes back as p.term() in the first test.
        new JournalWriter(dir, 1, 4, 1024, 4096, 42, true, 0).close();
        return dir;
    }

    public static JournaledServiceProxy open(Path dir, Svc s, ServiceInvoker<Svc> inv, IdleStrategy idle) {
        // A null invoker means ReliableServiceInvoker, and the thread factory stores the worker
        // thread in the service so Svc can check which thread calls it.
        JournaledServiceProxy p = new JournaledServiceProxy(new JournalImage(dir), d -> null, s,
                inv == null ? new ReliableServiceInvoker<>() : inv, r -> s.worker = new Thread(r), idle, Thread::new, SPIN,
                new Counter(), new Counter(), new Counter());
        p.open();
        return p;
    }

    /** form 0..3: encoder, encoder with window limit, buffer, buffer with window limit */
    public static void offer(JournaledServiceProxy p, int form, int term, int limit) {
        // Forms 0 and 1 encode straight into the journal and ignore limit for form 0; forms 2 and
        // 3 first encode into their own 13-byte buffer and offer those bytes.
        if (form < 2) {
            // Every offer here must succeed, so a refused one throws an assertion error in
            // whichever thread called it.
            assertTrue(form == 0 ? p.offer(7, 13, term, ENC) : p.offer(7, 13, term, ENC, limit));
            return;
        }
        UnsafeBuffer b = new UnsafeBuffer(ByteBuffer.allocateDirect(13));
        ENC.encode(term, b, 0);
        assertTrue(form == 2 ? p.offer(7, b, 0, 13) : p.offer(7, b, 0, 13, limit));
    }

    /**
     * Reads to END_OF_STREAM; a type-7, 13-byte record maps to its term and any other record to
     * its negated type, so the type-8 record in the four-thread test reads back as -8.
     */
    static List<Integer> read(Path dir) {
        List<Integer> l = new ArrayList<>();
        try (JournalReader r = new JournalReader(dir)) {
            while (r.read((t, b, o, n) -> l.add(t == 7 && n == 13 ? b.getInt(o) : -t)) != JournalReader.END_OF_STREAM) ;
        }
        return l;
    }

    /**
     * Returns an ordered list, so comparing it with got also checks delivery order.
     */
    static List<Integer> range(int from, int to) {
        return IntStream.range(from, to).boxed().toList();
    }

    /**
     * Polls for up to five seconds and returns false rather than throwing, so callers wrap it in
     * assertTrue, and a service callback can also use it to block.
     */
    public static boolean waitFor(BooleanSupplier c) {
        long end = System.nanoTime() + SECONDS.toNanos(5);
        while (!c.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            Thread.yield();
        }
        return true;
    }

    @Test
    void offersReachServiceAndJournal(@TempDir Path dir) {
        Svc s = new Svc();
        JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
        assertEquals(42, p.term());
        assertEquals(3 * 1024, p.maxWindowLength());
        for (int i = 0; i < 3; i++) offer(p, 0, i, 0);
        // s.got is checked right after close with no waiting, so close must return only after the
        // worker has handled all three records and closed the service.
        p.close();
        assertTrue(s.closed);
        assertEquals(range(0, 3), s.got);
        assertEquals(range(0, 3), read(dir));
    }

    @Test
    void fourThreadsAllFormsManyTimesTheRing(@TempDir Path dir) throws Exception {
        int n = 3000;
        Svc s = new Svc();
        JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
        Thread[] t = new Thread[4];
        for (int f = 0; f < 4; f++) {
            int form = f;
            (t[f] = new Thread(() -> { for (int i = 0; i < n; i++) offer(p, form, form * n + i, p.maxWindowLength()); })).start();
        }
        for (Thread x : t) x.join();
        assertTrue(p.offer(8, 1008, 0, ENC)); // other type, longest message: the invoker drops it
        // Length 1009 is one byte past the longest accepted record above, so it is refused.
        assertFalse(p.offer(7, 1009, 0, ENC));
        assertFalse(p.offer(-2, 13, 0, ENC));
        p.close();
        List<Integer> j = read(dir);
        // The type-8 record was offered after all four threads joined, so it sits at index 4n;
        // remove(int) removes by index and returns the stored -8.
        assertEquals(-8, j.remove(4 * n));
        assertEquals(j, s.got);
        // Set equality together with the size check proves each of the 12000 terms appears exactly
        // once.
        assertEquals(new HashSet<>(range(0, 4 * n)), new HashSet<>(j));
        assertEquals(4 * n, j.size());
        int[] last = {-1, -1, -1, -1};
        // The old last value is read before the assignment, so this asserts each producer's terms
        // come out strictly increasing.
        for (int x : j) assertTrue(last[x / n] < (last[x / n] = x));
        // The extra success is the type-8 record; the two failures are the refused offers just
        // above.
        assertEquals(4 * n + 1, p.succeededOffers.get());
        assertEquals(2, p.failedOffers.get());
        assertTrue(p.segmentMisses.get() > 0);
    }

    @Test
    void windowLimitHoldsProducerBack(@TempDir Path dir) throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // Blocks the worker inside the first callback until go is released, so the window cannot
        // be drained.
        Svc s = new Svc() {
            public void onNodeStatusEvent(NodeStatusEvent e) {
                super.onNodeStatusEvent(e);
                waitFor(() -> go.getCount() == 0);
            }
        };
        JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
        offer(p, 0, 0, 0);
        assertTrue(waitFor(() -> s.got.size() == 1));
        // records take 32 bytes: with the first in hand, one more fits in a window of 64
        Thread t = new Thread(() -> { for (int i = 1; i < 10; i++) offer(p, 1 + i % 2 * 2, i, 64); });
        t.start();
        assertTrue(waitFor(() -> p.succeededOffers.get() == 2));
        // Waits 50 ms to show no third offer gets through while the service is still blocked.
        Thread.sleep(50);
        assertEquals(2, p.succeededOffers.get());
        go.countDown();
        t.join();
        p.close();
        assertEquals(range(0, 10), s.got);
    }

    @Test
    void closesOnlyOnceClaimedRecordsAreConsumed(@TempDir Path dir) {
        Svc s = new Svc();
        JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
        JournalRecordClaim claim = new JournalRecordClaim();
        // Claims a record directly on the proxy's journal without committing it, leaving a gap the
        // worker cannot pass.
        assertEquals(0, new JournalProducer(p.journal).claim(7, 13, claim));
        p.signalToClose();
        // The uncommitted claim keeps the proxy from finishing its close.
        assertFalse(p.awaitClose(50, MILLISECONDS));
        ENC.encode(5, claim.buffer(), claim.messageOffset());
        // Committing lets the worker consume the record, and only then can the close complete.
        claim.commit();
        assertTrue(p.awaitClose(5, SECONDS));
        p.close();
        assertEquals(List.of(5), s.got);
    }

    @Test
    void eachCloseStopsServiceAfterConsumingAll(@TempDir Path root) {
        // Each round closes a different way: m = 0 plain close, m = 1 timed close, m = 2
        // signalToClose and awaitClose before close.
        for (int m = 0; m < 3; m++) {
            Svc s = new Svc() {
                public void onNodeStatusEvent(NodeStatusEvent e) {
                    // Parking 0.2 ms per event makes 60 events take at least 12 ms, so a backlog
                    // is usually still waiting when close starts.
                    LockSupport.parkNanos(200_000);
                    super.onNodeStatusEvent(e);
                }
            };
            Path dir = journal(root.resolve("j" + m));
            JournaledServiceProxy p = open(dir, s, null, SPIN);
            for (int i = 0; i < 60; i++) offer(p, 0, i, 0);
            if (m == 2) {
                p.signalToClose();
                assertTrue(p.awaitClose(5, SECONDS));
                assertTrue(s.closed);
            }
            if (m == 1) p.close(5, SECONDS); else p.close();
            assertTrue(s.closed);
            assertEquals(range(0, 60), s.got);
            assertEquals(range(0, 60), read(dir));
            new JournalWriter(dir).close();
        }
    }

    @Test
    void secondProxyReplaysHistoryAsHistorical(@TempDir Path dir) {
        JournaledServiceProxy p = open(journal(dir), new Svc(), null, SPIN);
        for (int i = 0; i < 40; i++) offer(p, 0, i, 0);
        p.close();
        new JournalWriter(dir).close();
        List<Boolean> h = Collections.synchronizedList(new ArrayList<>());
        ReliableServiceInvoker<Svc> r = new ReliableServiceInvoker<>();
        Svc s = new Svc();
        // Records each historical flag and then hands the call to a plain ReliableServiceInvoker.
        p = open(dir, s, (hist, t, b, o, l, sv) -> { h.add(hist); r.invoke(hist, t, b, o, l, sv); }, SPIN);
        for (int i = 40; i < 42; i++) offer(p, 2, i, 0);
        p.close();
        assertEquals(Collections.nCopies(40, true), h.subList(0, 40));
        assertEquals(List.of(false, false), h.subList(40, h.size()));
        // Svc sees only 40 and 41, so the 40 replayed historical records never reach the service
        // through ReliableServiceInvoker.
        assertEquals(range(40, 42), s.got);
        assertEquals(range(0, 42), read(dir));
        new JournalWriter(dir).close();
    }

    @Test
    void slowInvokerReadsSegmentEndBeforeItIsRecycled(@TempDir Path dir) {
        ReliableServiceInvoker<Svc> r = new ReliableServiceInvoker<>();
        Svc s = new Svc();
        JournaledServiceProxy p = open(journal(dir), s, (hist, t, b, o, l, sv) -> {
            // Stalling on the segment's last record lets producers run ahead while that record is
            // still being read; Svc's field checks would turn a corrupted record into -1.
            if (o == 1008) LockSupport.parkNanos(2_000_000); // the last record of a segment
            r.invoke(hist, t, b, o, l, sv);
        }, SPIN);
        for (int i = 0; i < 200; i++) offer(p, 0, i, 0);
        p.close();
        assertEquals(range(0, 200), s.got);
    }

    @Test
    void halfWrittenBytesPastConsumerAreAdjustedAway(@TempDir Path dir) throws Exception {
        JournaledServiceProxy p = open(journal(dir), new Svc(), null, SPIN);
        for (int i = 0; i < 3; i++) offer(p, 0, i, 0);
        p.close();
        // past the consumer (96): a committed-looking record at 192, the tail at 160, active segment 1
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder()).putInt(29).putInt(7).putLong(0).putInt(999);
        try (FileChannel ch = FileChannel.open(dir.resolve("journal-0.data"), WRITE)) {
            ch.write(b.clear(), 192);
        }
        try (FileChannel ch = FileChannel.open(dir.resolve("journal.meta"), WRITE)) {
            ch.write(b.clear().putInt(0, 1).limit(4), 360);
            ch.write(b.clear().putLong(0, 160).limit(8), 512);
        }
        Svc s = new Svc();
        p = open(dir, s, null, SPIN);
        for (int i = 3; i < 6; i++) offer(p, 3, i, 1024);
        // Waits for all three callbacks before close, so the new records must have been written
        // past the stray bytes.
        assertTrue(waitFor(() -> s.got.size() == 3));
        p.close();
        assertEquals(range(3, 6), s.got);
        // Reading back 0 to 5 with no stray entry shows the bytes at 192 were dropped and new
        // records follow the original three.
        assertEquals(range(0, 6), read(dir));
    }
}
