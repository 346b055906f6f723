package lansaren.anvil.service.proxy;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;

/**
 * Hands each message to the invoker with the service and the historical flag that the worker sets.
 */
public class ServiceInvokerBridge<S> implements MessageHandler {

    protected final S service;
    protected final ServiceInvoker<S> invoker;
    protected boolean historical;

    public ServiceInvokerBridge(final S service, final ServiceInvoker<S> invoker) {
        this.service = service;
        this.invoker = invoker;
    }

    public void historical(final boolean historical) {
        this.historical = historical;
    }

    @Override
    public void onMessage(final int messageType, final Buffer buffer, final int offset, final int length) {
        invoker.invoke(historical, messageType, buffer, offset, length, service);
    }

}
