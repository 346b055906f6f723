package lansaren.anvil.util.concurrent;

/**
 * A unit of work that a {@link WorkerRunner} drives on its thread.
 */
public interface Worker {

    void onOpen();

    void onClose();

    /**
     * @return the amount of work done, 0 for none (the idle strategy is told it)
     */
    int doWork();

    boolean active();

    void deactivate();

}
