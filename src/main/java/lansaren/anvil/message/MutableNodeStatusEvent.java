/*
 * Holds one node-status event as four mutable fields (term, leader node id, node id, status) that
 * can be filled, cleared and reused in place. Integer.MIN_VALUE for the ints and null for the
 * status mark a field as unset. The has methods test for these markers, reuse writes them back,
 * and appendTo skips unset fields when it writes the JSON-like text that toString returns.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.Reusable;
import lansaren.anvil.util.annotation.Required;
import lansaren.gflog.AppendableEntry;

public class MutableNodeStatusEvent
        implements NodeStatusEvent, Reusable
{
    /**
     * Each field starts at its unset marker, so calling setTerm(Integer.MIN_VALUE) makes the term
     * read as absent again.
     */
    @Required
    protected int term = Integer.MIN_VALUE;
    @Required
    protected int leaderNodeId = Integer.MIN_VALUE;
    @Required
    protected int nodeId = Integer.MIN_VALUE;
    @Required
    protected NodeStatus nodeStatus = null;

    public MutableNodeStatusEvent() {
    }

    /**
     * Copies every field as the source reports it, unset markers included; copyFrom does the same
     * on an existing instance.
     */
    public MutableNodeStatusEvent(NodeStatusEvent object) {
        this.term = object.getTerm();
        this.leaderNodeId = object.getLeaderNodeId();
        this.nodeId = object.getNodeId();
        this.nodeStatus = object.getNodeStatus();
    }

    public final void setTerm(@Required int term) {
        this.term = term;
    }

    @Required
    public final int getTerm() {
        return term;
    }

    public final boolean hasTerm() {
        return term != Integer.MIN_VALUE;
    }

    public final void setLeaderNodeId(@Required int leaderNodeId) {
        this.leaderNodeId = leaderNodeId;
    }

    @Required
    public final int getLeaderNodeId() {
        return leaderNodeId;
    }

    public final boolean hasLeaderNodeId() {
        return leaderNodeId != Integer.MIN_VALUE;
    }

    public final void setNodeId(@Required int nodeId) {
        this.nodeId = nodeId;
    }

    @Required
    public final int getNodeId() {
        return nodeId;
    }

    public final boolean hasNodeId() {
        return nodeId != Integer.MIN_VALUE;
    }

    public final void setNodeStatus(@Required NodeStatus nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    @Required
    public final NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    public final boolean hasNodeStatus() {
        return nodeStatus != null;
    }

    /**
     * Puts all four markers back so a pooled instance can be filled again without old values
     * showing through the has methods or appendTo.
     */
    public void reuse() {
        this.term = Integer.MIN_VALUE;
        this.leaderNodeId = Integer.MIN_VALUE;
        this.nodeId = Integer.MIN_VALUE;
        this.nodeStatus = null;
    }

    public void copyFrom(NodeStatusEvent object) {
        this.term = object.getTerm();
        this.leaderNodeId = object.getLeaderNodeId();
        this.nodeId = object.getNodeId();
        this.nodeStatus = object.getNodeStatus();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof NodeStatusEvent))
            return false;

        // Accepts any NodeStatusEvent implementation and compares through its getters; the status
        // is compared with != on references.
        NodeStatusEvent that = (NodeStatusEvent) object;
        if (term != that.getTerm())
            return false;
        if (leaderNodeId != that.getLeaderNodeId())
            return false;
        if (nodeId != that.getNodeId())
            return false;
        if (nodeStatus != that.getNodeStatus())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31 and lets int arithmetic wrap; a
        // null status counts as -1. For term 1, leader 2, node 3 and no status the steps give 1,
        // 33, 1026, then 31*1026-1 = 31805.
        int hash = 0;
        hash = 31 * hash + term;
        hash = 31 * hash + leaderNodeId;
        hash = 31 * hash + nodeId;
        hash = 31 * hash + (nodeStatus == null ? -1 : nodeStatus.ordinal());
        return hash;
    }

    public MutableNodeStatusEvent copy() {
        return new MutableNodeStatusEvent(this);
    }

    public void appendTo(AppendableEntry entry) {
        // With only term 5 and node id 2 set this writes
        // {"$type":"NodeStatusEvent","term":5,"nodeId":2}.
        entry.append("{\"$type\":\"NodeStatusEvent\"");
        if (hasTerm()) {
            entry.append(",\"term\":");
            entry.append(getTerm());
        }
        if (hasLeaderNodeId()) {
            entry.append(",\"leaderNodeId\":");
            entry.append(getLeaderNodeId());
        }
        if (hasNodeId()) {
            entry.append(",\"nodeId\":");
            entry.append(getNodeId());
        }
        if (hasNodeStatus()) {
            entry.append(",\"nodeStatus\":");
            // The status is wrapped in double quotes so it appears as a string value.
            entry.append('"').append(getNodeStatus()).append('"');
        }
        entry.append('}');
    }

    public String toString() {
        AppendableEntryBuilder entry = new AppendableEntryBuilder(128);
        appendTo(entry);
        return entry.toString();
    }
}
