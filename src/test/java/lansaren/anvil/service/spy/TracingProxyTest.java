/*
 * Sends three events through a JournaledServiceProxy to a Keeper that keeps each event object and
 * the term it read during the call. With tracing on, the kept event must throw
 * StaleObjectUsageException once its call has returned; in light mode the exception has no cause,
 * otherwise its cause's stack trace must include a ReliableServiceInvoker frame. ServiceSpyTest
 * also calls run() to check that events arrive unwrapped when tracing is off.
 */
package lansaren.anvil.service.spy;

import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.*;
import lansaren.anvil.service.proxy.journaled.JournaledServiceProxy;
import lansaren.anvil.util.counter.Counter;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import static org.junit.jupiter.api.Assertions.*;

// Runs in its own JVM with -Dservice.tracing.enabled=true (pom executions "tracing", "tracing-light")
class TracingProxyTest {

    interface Events extends Service, NodeEventHandler {}

    /**
     * Stores the event objects themselves for later use and their terms read inside the callback.
     */
    static class Keeper extends ServiceSpyTest.Base implements Events {
        final List<Object> events = new ArrayList<>(), terms = new ArrayList<>();

        public void onNodeStatusEvent(NodeStatusEvent e) {
            events.add(e);
            terms.add(e.getTerm());
        }
    }

    static Keeper run(Path dir) throws Exception {
        new JournalWriter(dir, 1, 4, 4096, 64 * 1024, 1, true, 0).close();
        Keeper k = new Keeper();
        // Uses plain Thread::new factories and spin-wait idle strategies, so no test hook touches
        // the worker.
        JournaledServiceProxy p = new JournaledServiceProxy(new JournalImage(dir), d -> null, k,
                new ReliableServiceInvoker<>(), Thread::new, w -> Thread.onSpinWait(),
                Thread::new, w -> Thread.onSpinWait(), new Counter(), new Counter(), new Counter());
        p.open();
        for (int i = 0; i < 3; i++) {
            int t = i;
            // The encoder ignores NodeStatus.LEADER and writes only the term at the message
            // offset.
            p.offer(7, 13, NodeStatus.LEADER, (s, b, o) -> b.putInt(o, t));
        }
        p.close();
        // Correct terms show each event was valid during its own callback.
        assertEquals(List.of(0, 1, 2), k.terms);
        return k;
    }

    @Test
    void keptEventGoesStaleAfterTheCall(@TempDir Path dir) throws Exception {
        NodeStatusEvent e = (NodeStatusEvent) run(dir).events.get(0);
        // Reading the kept event after its call must throw; the cause is checked next.
        Throwable c = assertThrows(StaleObjectUsageException.class, e::getTerm).getCause();
        if ("light".equals(System.getProperty("service.tracing.mode"))) {
            assertNull(c);
        } else {
            // Outside light mode the cause carries a stack trace that must include
            // ReliableServiceInvoker.
            assertTrue(Arrays.stream(c.getStackTrace())
                    .anyMatch(f -> f.getClassName().equals(ReliableServiceInvoker.class.getName())), c::toString);
        }
    }
}
