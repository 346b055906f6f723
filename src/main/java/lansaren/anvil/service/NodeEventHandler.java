package lansaren.anvil.service;

import lansaren.anvil.message.NodeStatusEvent;

/**
 * Receives node status events. It does not extend {@link Service}: a service declares its own
 * interface extending Service and its handler interfaces.
 */
public interface NodeEventHandler {

    void onNodeStatusEvent(NodeStatusEvent event);

}
