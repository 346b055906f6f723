package lansaren.anvil.util;

import lansaren.anvil.util.concurrent.WorkerRunner;

public final class OpenHelper {

    /**
     * Opens the runners in the order given. If one fails, the ones already opened are closed in
     * reverse order and the failure is rethrown.
     */
    public static void open(final WorkerRunner... runners) {
        for (int i = 0; i < runners.length; i++) {
            try {
                runners[i].open();
            } catch (final Throwable e) {
                for (int j = i - 1; j >= 0; j--) {
                    try {
                        runners[j].close();
                    } catch (final Throwable suppressed) {
                        e.addSuppressed(suppressed);
                    }
                }
                throw LangUtil.rethrowUnchecked(e);
            }
        }
    }

}
