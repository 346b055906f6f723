package lansaren.anvil.message;

import lansaren.anvil.util.buffer.Buffer;

/**
 * Decodes a node status event (message type 7) into one reused event. Layout, native order: term
 * int @0, leaderNodeId int @4, nodeId int @8, nodeStatus byte @12 (ordinal, -1 for none); 13 bytes.
 * Not thread-safe: the returned event is overwritten by the next decode.
 */
public class NodeStatusEventDecoder {

    private static final NodeStatus[] STATUSES = NodeStatus.values();

    protected final MutableNodeStatusEvent event = new MutableNodeStatusEvent();

    public NodeStatusEvent decode(final Buffer buffer, final int offset) {
        final MutableNodeStatusEvent event = this.event;
        event.reuse();
        event.setTerm(buffer.getInt(offset));
        event.setLeaderNodeId(buffer.getInt(offset + 4));
        event.setNodeId(buffer.getInt(offset + 8));
        final byte status = buffer.getByte(offset + 12);
        event.setNodeStatus(status == -1 ? null : STATUSES[status]);
        return event;
    }

}
