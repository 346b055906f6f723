package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.JournalRecord;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.image.JournalSegment;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.ServiceInvoker;
import lansaren.anvil.service.proxy.ServiceWorker;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.pointer.UnsafeLongPointer;

/**
 * Replays the journal's history to the service at open, then consumes the image live.
 */
public class JournaledServiceWorker<S extends Service> extends ServiceWorker<S> {

    protected final JournalImage image;
    protected final JournalSnapshotSelector selector;
    protected final UnsafeLongPointer consumerPosition;

    public JournaledServiceWorker(JournalImage image, JournalSnapshotSelector selector, S service, ServiceInvoker<S> invoker) {
        super(service, invoker);
        this.image = image;
        this.selector = selector;
        this.consumerPosition = image.consumerPositionPointer();
    }

    @Override
    public void onOpen() {
        super.onOpen();

        try (JournalLoader loader = new JournalLoader(image.directory(), selector)) {
            invoker.historical(true);
            while (loader.read(invoker) != JournalLoader.END_OF_STREAM) {
                // replay the whole history
            }
        } finally {
            invoker.historical(false);
        }
    }

    /**
     * Hands on the committed records of the current segment. The position moves past each record
     * even when the service throws, so it does not get that record again.
     */
    @Override
    protected int doInvoke(int workDone) {
        final int segmentShift = image.segmentShift();
        final int headerLength = image.headerLength();

        long position = consumerPosition.getWeak();
        final int segment = Journal.segment(position, segmentShift);
        final JournalSegment slot = image.segments()[segment & image.segmentIndexMask()];
        if (Journal.tailSegment(slot.tailPointer().getVolatile()) != segment) {
            return 0; // not swapped in yet
        }

        final AtomicBuffer buffer = slot.buffer();
        final long segmentEnd = Journal.position(segment + 1, segmentShift);
        int work = 0;
        while (position < segmentEnd) {
            final int offset = Journal.segmentOffset(position, image.segmentSize() - 1);
            final int length = buffer.getIntVolatile(offset);
            if (length == 0) {
                break; // not committed yet
            }
            final int type = buffer.getInt(offset + 4);

            position += BitUtil.align(length, headerLength);
            try {
                if (type != JournalRecord.PADDING_TYPE) {
                    invoker.onMessage(type, buffer, offset + headerLength, length - headerLength);
                    work++;
                }
            } finally {
                // after the hand-on, so the swapper can't recycle the segment while it is read
                consumerPosition.setOrdered(position);
            }
        }
        return work;
    }

    /**
     * Ready once it has consumed all that producers have claimed.
     */
    @Override
    protected boolean readyToClose() {
        final int active = image.activeSegmentPointer().getVolatile();
        final long tail = image.segments()[active & image.segmentIndexMask()].tailPointer().getVolatile();
        final long producerPosition = Journal.tailSegment(tail) == active ?
                Journal.position(tail, image.segmentShift(), image.segmentSize()) :
                Journal.position(active, image.segmentShift());
        return consumerPosition.getVolatile() >= producerPosition;
    }

}
