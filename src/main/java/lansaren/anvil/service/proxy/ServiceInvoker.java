package lansaren.anvil.service.proxy;

import lansaren.anvil.util.buffer.Buffer;

/**
 * Decodes a journal message and calls the service with it. Historical messages are replayed from
 * the journal's history at open.
 */
public interface ServiceInvoker<S> {

    void invoke(boolean historical, int messageType, Buffer buffer, int offset, int length, S service);

}
