/*
 * Tests the worker hooks a service can implement when a journaled proxy runs it. Work returned by
 * doFirst and doLast adds to the count given to the idle strategy. Other cases cover the close
 * signal, closing once the service both wants to and is ready, and logging a thrown exception
 * while later messages are still delivered.
 */
package lansaren.anvil.service.proxy;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.ServiceWorkerAware;
import lansaren.anvil.service.proxy.journaled.JournaledServiceProxy;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.file.Path;
import java.util.List;

import static java.util.concurrent.TimeUnit.*;
import static lansaren.anvil.service.proxy.journaled.JournaledServiceProxyTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs each test on a separate thread, so a hung worker fails after 20 seconds.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ServiceWorkerHooksTest {

    static class Hooked extends Svc implements ServiceWorkerAware {
        volatile boolean wants, ready = true, firstNot0, closedAtSignal;
        volatile int last, maxLast;
        volatile Throwable error;

        /**
         * Records whether doFirst ever sees non-zero work, and its 1 counts as work done.
         */
        public int doFirst(int w) { firstNot0 |= w != 0; return 1; }
        /**
         * Keeps the work passed in, which already includes doFirst's 1 and the messages handled.
         */
        public int doLast(int w) { maxLast = Math.max(maxLast, last = w); return 2; }
        public boolean wantsToClose() { return wants; }
        public boolean readyToClose() { return ready; }
        /**
         * Stores whether the closed flag becomes true, as waitFor reports it.
         */
        public void onCloseSignal() { closedAtSignal = waitFor(() -> closed); }
        public void onException(Throwable e) { error = e; ServiceWorkerAware.super.onException(e); }

        public void onNodeStatusEvent(NodeStatusEvent e) {
            super.onNodeStatusEvent(e);
            // Throws only after Svc has handled the event, so term 3 still lands in got.
            if (e.getTerm() == 3) throw new IllegalStateException("boom");
        }
    }

    @Test
    void hooksAddToWorkAndSignalComesWhenInactive(@TempDir Path dir) {
        Hooked s = new Hooked();
        boolean[] wrong = {false};
        // The idle strategy checks that it always receives doLast's input plus doLast's 2.
        JournaledServiceProxy p = open(journal(dir), s, null, w -> wrong[0] |= w != s.last + 2);
        offer(p, 0, 0, 0);
        assertTrue(waitFor(() -> s.maxLast == 2)); // doFirst's 1 and the one message
        p.signalToClose();
        assertTrue(s.closedAtSignal);
        p.close();
        assertFalse(s.firstNot0 | wrong[0]);
        assertEquals(List.of(0), s.got);
    }

    @Test
    void wantsToCloseClosesOnceReady(@TempDir Path dir) {
        Hooked s = new Hooked();
        s.ready = false;
        JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
        s.wants = true;
        offer(p, 0, 0, 0);
        assertTrue(waitFor(() -> s.got.size() == 1));
        // Wanting to close isn't enough while readyToClose is false.
        assertFalse(p.awaitClose(50, MILLISECONDS));
        assertFalse(s.closed);
        s.ready = true;
        assertTrue(p.awaitClose(5, SECONDS));
        assertTrue(s.closed);
        p.close();
    }

    @Test
    void serviceExceptionIsLoggedAndNextMessageDelivered(@TempDir Path dir) {
        Hooked s = new Hooked();
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures standard error to check the logged exception, and the finally block restores
        // it.
        System.setErr(new PrintStream(out, true));
        try {
            JournaledServiceProxy p = open(journal(dir), s, null, SPIN);
            for (int i = 2; i < 5; i++) offer(p, 0, i, 0);
            p.close();
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of(2, 3, 4), s.got);
        assertEquals("boom", s.error.getMessage());
        assertTrue(out.toString().contains("Unhandled exception: java.lang.IllegalStateException: boom"));
    }
}
