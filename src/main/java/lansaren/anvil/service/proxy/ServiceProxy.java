/*
 * Declares a lifecycle of open, then either a timed close or signalToClose followed by awaitClose.
 * Messages are offered either as an object with its Encoder or as raw bytes from a Buffer, each
 * with an optional windowLimit. Because it is Disposable, its close throws no checked exception
 * and it fits try-with-resources.
 */
package lansaren.anvil.service.proxy;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.codec.Encoder;

import java.util.concurrent.TimeUnit;

/**
 * Offers messages for a service from any thread; the service gets them on a worker thread.
 */
public interface ServiceProxy extends Disposable {

    void open();

    void close(long timeout, TimeUnit unit);

    void signalToClose();

    boolean awaitClose(long timeout, TimeUnit unit);

    long term();

    int maxWindowLength();

    <M> boolean offer(int messageType, int messageLength, M message, Encoder<M> encoder);

    <M> boolean offer(int messageType, int messageLength, M message, Encoder<M> encoder, int windowLimit);

    boolean offer(int messageType, Buffer buffer, int offset, int length);

    boolean offer(int messageType, Buffer buffer, int offset, int length, int windowLimit);

}
