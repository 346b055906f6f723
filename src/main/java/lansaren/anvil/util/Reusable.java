package lansaren.anvil.util;

/**
 * An object that can be reset and filled again.
 */
public interface Reusable {

    void reuse();

}
