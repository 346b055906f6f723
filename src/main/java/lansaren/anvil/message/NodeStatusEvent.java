/*
 * Read view of a node status event; all four fields are marked required.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.annotation.Required;

public interface NodeStatusEvent {

    @Required
    int getTerm();

    @Required
    int getLeaderNodeId();

    @Required
    int getNodeId();

    @Required
    NodeStatus getNodeStatus();

}
