package lansaren.anvil.util.concurrent.strategy;

public interface IdleStrategy {

    /**
     * Called after each work cycle with the work it did, so that it can back off when there is none.
     */
    void idle(int workCount);

}
