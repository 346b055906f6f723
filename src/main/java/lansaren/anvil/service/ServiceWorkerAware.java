package lansaren.anvil.service;

import lansaren.anvil.util.ExceptionHandler;
import lansaren.anvil.util.LangUtil;

/**
 * Lets a service hook into the work loop and closing of its {@link lansaren.anvil.service.proxy.ServiceWorker}
 */
public interface ServiceWorkerAware extends ExceptionHandler {

    /**
     * Instance with all defaults, used when the service does not implement this interface.
     */
    ServiceWorkerAware NO_OP = new ServiceWorkerAware() {
    };

    /**
     * The returned values are added to the worker's work count. The defaults report no work.
     */
    default int doFirst(int workDone) {
        return 0;
    }

    default int doLast(int workDone) {
        return 0;
    }

    default void onCloseSignal() {}

    default boolean wantsToClose() {
        return false;
    }

    default boolean readyToClose() {
        return true;
    }

    // ExceptionHandler default behaviour
    default void onException(Throwable e) {
        // Rethrowing by default means a failure in the work loop leaves doWork.
        LangUtil.rethrowUnchecked(e);
    }

}
