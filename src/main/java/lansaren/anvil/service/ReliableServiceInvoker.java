/*
 * Delivers journaled messages to a service that handles node events. A message of type 7 is
 * decoded into a node status event and passed to the service's onNodeStatusEvent, and any other
 * type only logs a warning.
 */
package lansaren.anvil.service;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatusEventDecoder;
import lansaren.anvil.service.proxy.ServiceInvoker;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class ReliableServiceInvoker<S extends NodeEventHandler> implements ServiceInvoker<S> {

    protected static final Log LOG = LogFactory.getLog(ServiceInvoker.class);

    protected final NodeStatusEventDecoder nodeStateEventDecoder = new NodeStatusEventDecoder();

    @Override
    public void invoke(
        boolean historical,
        int messageType,
        Buffer buffer, int offset, int length,
        S service
    ) {
        switch (messageType) {
            // ================== NodeEventHandler ==================
            case 7: {
                // The decoder is one field shared by every call on this invoker. Decoding happens
                // even for historical messages, which are then dropped rather than delivered.
                MutableNodeStatusEvent nodeStatusEvent = (MutableNodeStatusEvent) nodeStateEventDecoder.decode(buffer, offset);
                if (!historical) {
                    service.onNodeStatusEvent(nodeStatusEvent);
                }
                break;
            }
            default:
                LOG.warn("Message type %s doesn't have ServiceInvoker handler").with(messageType);
        }
    }
}
