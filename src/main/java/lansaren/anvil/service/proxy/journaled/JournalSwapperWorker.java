/*
 * Worker that keeps calling a journal swapper built over one journal image and hands its work
 * count to the loop, closing the swapper when the worker closes. A throwable from a swap switches
 * the worker off instead of propagating.
 */
package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.image.JournalSwapper;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public class JournalSwapperWorker extends AbstractWorker {

    protected static final Log LOG = LogFactory.getLog(JournalSwapperWorker.class);

    protected final JournalSwapper swapper;

    public JournalSwapperWorker(JournalImage image) {
        this.swapper = new JournalSwapper(image);
    }

    @Override
    public void onClose() {
        swapper.close();
    }

    @Override
    public int doWork() {
        try {
            return swapper.swap();
        } catch (Throwable e) {
            // Clearing the flag stops any further swaps; the error is logged and zero work is
            // reported for this cycle.
            active = false;
            LOG.error("Disabling journal swapper because of error: %s").with(e);
            return 0;
        }
    }

}
