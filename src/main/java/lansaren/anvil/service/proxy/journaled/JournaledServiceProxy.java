/*
 * Front end for a service fed through a journal. Callers on any thread append records to the
 * journal image through one producer. Two runners, each on its own thread, drive a worker built
 * from the journal, snapshot selector, service and invoker, plus a swapper worker over the same
 * journal. Open adjusts the journal and then starts the swapper before the service runner; close
 * stops them in the opposite order and closes the journal last. Every offer retries until the
 * producer returns a non-negative position or reports failure, and it updates the success, failure
 * and segment-miss counters.
 */
package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.image.JournalAdjuster;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.image.JournalProducer;
import lansaren.anvil.journal.image.JournalRecordClaim;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.ServiceInvoker;
import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.Encoder;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class JournaledServiceProxy implements ServiceProxy {

    protected static final Log LOG = LogFactory.getLog(JournaledServiceProxy.class);

    /**
     * Each thread reuses its own claim object, so offers on different threads never share one; a
     * claim is filled by claim() and committed within the same offer call.
     */
    protected static final ThreadLocal<JournalRecordClaim> LOG_RECORD_CLAIM = ThreadLocal.withInitial(JournalRecordClaim::new);

    protected final JournalImage  journal;
    protected final JournalProducer writer;

    protected final WorkerRunner serviceRunner;
    protected final WorkerRunner swapperRunner;

    protected final Counter succeededOffers;
    protected final Counter failedOffers;
    protected final Counter segmentMisses;

    public <S extends Service> JournaledServiceProxy(
        JournalImage  journal,
        JournalSnapshotSelector selector,
        S service, ServiceInvoker<S> invoker,
        ThreadFactory serviceThreadFactory, IdleStrategy serviceIdleStrategy,
        ThreadFactory swapperThreadFactory, IdleStrategy swapperIdleStrategy,
        Counter succeededOffers, Counter failedOffers, Counter segmentMisses
    ) {
        Worker serviceWorker = new JournaledServiceWorker<>(journal, selector, service, invoker); // Should go first
        Worker swapperWorker = new JournalSwapperWorker(journal);

        this.journal = journal;
        this.writer = new JournalProducer(journal);

        // Both runners report errors through the default logging handler, each with its own thread
        // factory and idle strategy.
        this.serviceRunner = new WorkerRunner(serviceThreadFactory, serviceWorker, serviceIdleStrategy, LoggingExceptionHandler.DEFAULT);
        this.swapperRunner = new WorkerRunner(swapperThreadFactory, swapperWorker, swapperIdleStrategy, LoggingExceptionHandler.DEFAULT);

        this.succeededOffers = succeededOffers;
        this.failedOffers = failedOffers;
        this.segmentMisses = segmentMisses;
    }

    @Override
    public void open() {
        // The journal is adjusted before either runner starts, so neither worker sees it
        // unadjusted.
        JournalAdjuster.adjust(journal);
        OpenHelper.open(
            swapperRunner, // Should go first
            serviceRunner
        );
    }

    @Override
    public void close() {
        LOG.info("Stopping ember core");
        CloseHelper.close(
            serviceRunner, // Should go first
            swapperRunner,
            journal
        );
    }

    @Override
    public void close(long timeout, TimeUnit unit) {
        try {
            LOG.info("Stopping ember core...");
            // Only the service runner is given the timeout; the finally block closes the swapper
            // and the journal even if this call throws.
            serviceRunner.close(timeout, unit);
        } finally {
            CloseHelper.close(
                swapperRunner,
                journal
            );
        }
    }

    @Override
    public void signalToClose() {
        // Only the service runner is signalled; the swapper keeps running until one of the close
        // methods stops it.
        serviceRunner.signalToClose();
    }

    @Override
    public boolean awaitClose(long timeout, TimeUnit unit) {
        return serviceRunner.awaitClose(timeout, unit);
    }

    @Override
    public long term() {
        // The term is taken from the journal's creation time.
        return journal.creationTime();
    }

    @Override
    public int maxWindowLength() {
        return journal.maxWindowLength();
    }

    // ===============================================
    @Override
    public <M> boolean offer(int messageType, int messageLength, M message, Encoder<M> encoder) {
        // The claim reserves messageLength bytes for the record, and the encoder then writes into
        // claim.buffer() starting at claim.messageOffset().
        JournalRecordClaim claim = LOG_RECORD_CLAIM.get();

        JournalProducer writer = this.writer;
        long position;
        // Negative positions mean no space was taken: FAILED ends the offer with false,
        // SEGMENT_MISS is counted and retried, and any other negative value is retried without
        // counting, with no back-off. E.g. two segment misses followed by a success raise
        // segmentMisses by two and succeededOffers by one.
        while ((position = writer.claim(messageType, messageLength, claim)) < 0L) {
            if (position == JournalProducer.FAILED) {
                failedOffers.incrementOrdered();
                return false;
            } else if (position == JournalProducer.SEGMENT_MISS) {
                segmentMisses.incrementOrdered();
            }
        }

        // Encoding happens only after a successful claim; if the encoder throws, commit is skipped
        // and no success is counted.
        encoder.encode(message, claim.buffer(), claim.messageOffset());
        claim.commit();

        succeededOffers.incrementOrdered();
        return true;
    }

    @Override
    public <M> boolean offer(int messageType, int messageLength, M message, Encoder<M> encoder, int windowLimit) {
        JournalRecordClaim claim = LOG_RECORD_CLAIM.get();

        JournalProducer writer = this.writer;
        long position;
        // Same retry and counting rules as the offer above, with windowLimit also passed to the
        // producer's claim.
        while ((position = writer.claim(messageType, messageLength, claim, windowLimit)) < 0L) {
            if (position == JournalProducer.FAILED) {
                failedOffers.incrementOrdered();
                return false;
            } else if (position == JournalProducer.SEGMENT_MISS) {
                segmentMisses.incrementOrdered();
            }
        }

        encoder.encode(message, claim.buffer(), claim.messageOffset());
        claim.commit();

        succeededOffers.incrementOrdered();
        return true;
    }

    // =====================================================
    @Override
    public boolean offer(int messageType, Buffer buffer, int offset, int length) {
        JournalProducer writer = this.writer;
        long position;
        // The caller's buffer region is written directly, with no claim or encoder; retries and
        // counters follow the same rules as the encoded offers.
        while ((position = writer.write(messageType, buffer, offset, length)) < 0L) {
            if (position == JournalProducer.FAILED) {
                failedOffers.incrementOrdered();
                return false;
            } else if (position == JournalProducer.SEGMENT_MISS) {
                segmentMisses.incrementOrdered();
            }
        }

        succeededOffers.incrementOrdered();
        return true;
    }

    @Override
    public boolean offer(int messageType, Buffer buffer, int offset, int length, int windowLimit) {
        JournalProducer writer = this.writer;
        long position;
        // Same as the buffer offer above, with windowLimit also passed to the producer's write.
        while ((position = writer.write(messageType, buffer, offset, length, windowLimit)) < 0L) {
            if (position == JournalProducer.FAILED) {
                failedOffers.incrementOrdered();
                return false;
            } else if (position == JournalProducer.SEGMENT_MISS) {
                segmentMisses.incrementOrdered();
            }
        }

        succeededOffers.incrementOrdered();
        return true;
    }

}
