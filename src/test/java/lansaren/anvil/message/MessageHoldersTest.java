/*
 * Tests the mutable message holders. These cover a JSON-like toString that leaves out unset
 * fields, equality and hashCode against other implementations of the same interface, and copy,
 * copyFrom and reuse. They also cover a decoder that fills one reused event from raw bytes.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static lansaren.anvil.message.NodeStatus.*;
import static org.junit.jupiter.api.Assertions.*;

class MessageHoldersTest {

    static final String NSE = "{\"$type\":\"NodeStatusEvent\"";

    @Test
    void nodeStatusEvent() {
        MutableNodeStatusEvent e = new MutableNodeStatusEvent();
        // Unset fields are left out, so a fresh holder prints only its type.
        assertEquals(NSE + "}", e.toString());
        e.setTerm(1);
        e.setNodeStatus(LEADER);
        assertEquals(NSE + ",\"term\":1,\"nodeStatus\":\"LEADER\"}", e.toString());
        e.setLeaderNodeId(2);
        e.setNodeId(3);
        assertEquals(31806, e.hashCode());
        // Equality holds against any NodeStatusEvent with the same values, here an anonymous one.
        assertEquals(e, event(1, 2, 3, LEADER));
        assertNotEquals(e, event(1, 2, 3, FOLLOWER));
        MutableNodeStatusEvent copy = e.copy();
        // reuse clears e but leaves the copy's values in place.
        e.reuse();
        assertEquals(NSE + "}", e.toString());
        assertEquals(copy, event(1, 2, 3, LEADER));
        // A null status copied in leaves nodeStatus unset, so it drops from toString and the hash
        // changes.
        e.copyFrom(event(1, 2, 3, null));
        assertEquals(31805, e.hashCode());
        assertEquals(NSE + ",\"term\":1,\"leaderNodeId\":2,\"nodeId\":3}", e.toString());
    }

    @Test
    void longValuedHolders() {
        MutableSequenceFiller f = new MutableSequenceFiller();
        MutableSequenceReset r = new MutableSequenceReset();
        assertEquals("{\"$type\":\"SequenceFiller\"}", f.toString());
        assertEquals("{\"$type\":\"SequenceReset\"}", r.toString());
        // A value beyond the int range checks that delta is kept and printed as a long.
        f.setDelta(-5_000_000_000L);
        r.copyFrom(() -> 7);
        assertEquals("{\"$type\":\"SequenceFiller\",\"delta\":-5000000000}", f.toString());
        assertEquals("{\"$type\":\"SequenceReset\",\"sequence\":7}", r.toString());
        // A lambda serves as a SequenceFiller to compare with.
        assertEquals(f, (SequenceFiller) () -> -5_000_000_000L);
        assertNotEquals(f, (SequenceFiller) () -> 5);
        assertEquals(r, r.copy());
        assertEquals(7, r.hashCode());
        assertEquals(Long.hashCode(-5_000_000_000L), f.hashCode());
        f.reuse();
        r.reuse();
        assertFalse(f.hasDelta() || r.hasSequence());
    }

    @Test
    void alphanumericServiceIds() {
        // Ten characters, the most alnum fits, with a quote and a backslash to check escaping in
        // toString.
        long id = alnum("A\"B\\_9 ZZZ");
        MutableShutdownRequest q = new MutableShutdownRequest();
        MutableShutdownResponse s = new MutableShutdownResponse();
        assertEquals("{\"$type\":\"ShutdownRequest\"}", q.toString());
        q.setServiceId(id);
        s.copyFrom(q::getServiceId);
        assertEquals("{\"$type\":\"ShutdownRequest\", \"serviceId\":\"A\\\"B\\\\_9 ZZZ\"}", q.toString());
        assertEquals("{\"$type\":\"ShutdownResponse\", \"serviceId\":\"AB\"}", new MutableShutdownResponse(() -> alnum("AB")).toString());
        assertEquals(q, (ShutdownRequest) () -> id);
        assertNotEquals(q, s);
        assertEquals(s, s.copy());
        assertEquals(Long.hashCode(id), q.hashCode());
        s.reuse();
        assertEquals("{\"$type\":\"ShutdownResponse\"}", s.toString());
    }

    @Test
    void decoderFillsOneReusedEvent() {
        ByteBuffer bytes = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        // Fields start at offset 3: ints term 1, leader -2 and node 3, then a status byte 1 that
        // decodes to FOLLOWER.
        bytes.putInt(3, 1).putInt(7, -2).putInt(11, 3).put(15, (byte) 1);
        UnsafeBuffer buffer = new UnsafeBuffer(bytes);
        NodeStatusEventDecoder decoder = new NodeStatusEventDecoder();
        NodeStatusEvent e = decoder.decode(buffer, 3);
        assertEquals(e, event(1, -2, 3, FOLLOWER));
        bytes.put(15, (byte) -1);
        // The decoder returns the same instance, refilled, and a status byte of -1 gives no
        // status.
        assertSame(e, decoder.decode(buffer, 3));
        assertEquals(e, event(1, -2, 3, null));
    }

    static long alnum(String s) {
        // Packs the length into the top 4 bits and each char minus 32 into 6 bits from bit 54
        // down, so "AB" gives 2 << 60 | 33 << 54 | 34 << 48.
        long v = (long) s.length() << 60;
        for (int i = 0; i < s.length(); i++) v |= (long) (s.charAt(i) - 32) << (54 - 6 * i);
        return v;
    }

    static NodeStatusEvent event(int term, int leader, int node, NodeStatus status) {
        return new NodeStatusEvent() {
            public int getTerm() { return term; }
            public int getLeaderNodeId() { return leader; }
            public int getNodeId() { return node; }
            public NodeStatus getNodeStatus() { return status; }
        };
    }
}
