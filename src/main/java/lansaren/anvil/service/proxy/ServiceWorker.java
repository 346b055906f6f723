/*
 * Runs a service on a worker loop. Each doWork cycle calls the service's doFirst hook, then the
 * subclass's doInvoke, then doLast, and adds up the work they report. The open and close callbacks
 * forward to the service, and shutdown waits on the ServiceWorkerAware hooks. When tracing is on,
 * the service is wrapped in a tracing spy before the invoker bridge receives it.
 */
package lansaren.anvil.service.proxy;

import lansaren.anvil.service.Service;
import lansaren.anvil.service.ServiceWorkerAware;
import lansaren.anvil.service.spy.ServiceSpy;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public abstract class ServiceWorker<S extends Service> extends AbstractWorker {

    /**
     * Read once when the class loads, so setting the property afterwards has no effect.
     */
    private static final boolean TRACING_ENABLED = Boolean.getBoolean("service.tracing.enabled");
    private static final Log LOG = LogFactory.getLog("service.tracing");

    protected final S                 service;
    protected final ServiceWorkerAware workerAware;
    protected final ServiceInvokerBridge invoker;


    public ServiceWorker(S service, ServiceInvoker<S> invoker) {
        this.service = decorateService(service);
        // The check uses the undecorated argument, not the possibly wrapped field, so the hooks
        // always come from the original service; services without the interface get NO_OP.
        this.workerAware = service instanceof ServiceWorkerAware ? (ServiceWorkerAware) service : ServiceWorkerAware.NO_OP;
        // The bridge gets the decorated service, so with tracing on, invoked messages pass through
        // the spy.
        this.invoker = new ServiceInvokerBridge(this.service, invoker);
    }

    @Override
    public void onOpen() {
        service.open();
    }

    @Override
    public void onClose() {
        service.close();
    }

    @Override
    public int doWork() {
        int work = 0;
        try {
            // Each step receives the running total, e.g. doFirst returning 2 and doInvoke
            // returning 3 means doLast is passed 5.
            work += workerAware.doFirst(work);
            work += doInvoke(work);
            work += workerAware.doLast(work);
        } catch (Throwable e) {
            // With NO_OP the throwable is rethrown unchecked and nothing is returned; only a
            // handler that swallows it lets the partial work count be returned.
            workerAware.onException(e);
        }
        return work;
    }

    protected abstract int doInvoke(int workDone);

    @Override
    public boolean active() {
        // The worker stays active until either the service asks to close or the inherited active
        // flag is cleared, and both the service and this worker report ready; e.g. after
        // deactivate, a service whose readyToClose returns false keeps the loop running.
        boolean canClose = (workerAware.wantsToClose() || !active) && workerAware.readyToClose() && readyToClose();
        return !canClose;
    }

    /**
     * Subclass hook that can hold the worker open after a close is requested; this base version
     * never holds it.
     */
    protected boolean readyToClose() {
        return true;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // The service is told after the inherited deactivation, and active() then keeps polling
        // its readyToClose until it agrees.
        workerAware.onCloseSignal();
    }

    @Override
    public String toString() {
        return "Service worker for \"" + service + '"';
    }

    // To enable tracing you must set system property "service.tracing.enabled" (-Dservice.tracing.enabled=true)
    private static <S extends Service> S decorateService(S service) {
        if (TRACING_ENABLED) {
            LOG.warn("Injecting tracing in service: %s. Class: %s")
                    .with(service.getName())
                    .with(service.getClass().getCanonicalName());
            return ServiceSpy.tracing(service);
        }
        return service;
    }

}
