package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.ExceptionHandler;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs one worker on one thread: onOpen, then doWork and idle while the worker is active, then
 * onClose. Exceptions go to the handler; one from doWork does not stop the loop, one from onOpen
 * skips it.
 */
public class WorkerRunner implements AutoCloseable {

    private final ThreadFactory threadFactory;
    private final Worker worker;
    private final IdleStrategy idleStrategy;
    private final ExceptionHandler exceptionHandler;

    private volatile Thread thread;

    public WorkerRunner(final ThreadFactory threadFactory, final Worker worker,
                        final IdleStrategy idleStrategy, final ExceptionHandler exceptionHandler) {
        this.threadFactory = threadFactory;
        this.worker = worker;
        this.idleStrategy = idleStrategy;
        this.exceptionHandler = exceptionHandler;
    }

    public synchronized void open() {
        if (thread != null) {
            throw new IllegalStateException("Already opened: " + worker);
        }
        final Thread thread = threadFactory.newThread(this::run);
        thread.start();
        this.thread = thread;
    }

    public void signalToClose() {
        worker.deactivate();
    }

    /**
     * @return whether the thread has ended within the timeout (true when it never started)
     */
    public boolean awaitClose(final long timeout, final TimeUnit unit) {
        final Thread thread = this.thread;
        if (thread == null) {
            return true;
        }
        final long millis = unit.toMillis(timeout);
        if (millis > 0) {
            join(thread, millis);
        }
        return !thread.isAlive();
    }

    /**
     * Signals the worker and waits for its thread to end, however long it takes.
     */
    @Override
    public void close() {
        signalToClose();
        final Thread thread = this.thread;
        if (thread != null) {
            join(thread, 0);
        }
    }

    /**
     * Signals the worker and waits for its thread to end.
     *
     * @throws IllegalStateException if the thread is still running after the timeout
     */
    public void close(final long timeout, final TimeUnit unit) {
        signalToClose();
        if (!awaitClose(timeout, unit)) {
            throw new IllegalStateException("Worker has not closed in " + timeout + " " + unit + ": " + worker);
        }
    }

    private void run() {
        try {
            worker.onOpen();
            while (worker.active()) {
                int work = 0;
                try {
                    work = worker.doWork();
                } catch (final Throwable e) {
                    exceptionHandler.onException(e);
                }
                idleStrategy.idle(work);
            }
        } catch (final Throwable e) {
            exceptionHandler.onException(e);
        } finally {
            try {
                worker.onClose();
            } catch (final Throwable e) {
                exceptionHandler.onException(e);
            }
        }
    }

    // millis 0 waits forever; the runner's own thread does not wait for itself
    private static void join(final Thread thread, final long millis) {
        if (thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw LangUtil.rethrowUnchecked(e);
        }
    }

}
