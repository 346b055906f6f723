package lansaren.anvil.util.concurrent;

/**
 * A worker that is active until deactivated, with no-op open and close.
 */
public abstract class AbstractWorker implements Worker {

    protected volatile boolean active = true;

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean active() {
        return active;
    }

    @Override
    public void deactivate() {
        active = false;
    }

}
