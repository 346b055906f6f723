package lansaren.anvil.util.counter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that many threads may increment and read.
 */
public class Counter {

    private final AtomicLong value = new AtomicLong();

    public void incrementOrdered() {
        // Atomic rather than a lazy set of get() + 1: producers on many threads share one counter.
        value.getAndIncrement();
    }

    public long get() {
        return value.get();
    }

}
