/*
 * Contract for a named service with an alphanumeric id, whose open and close hooks do nothing by
 * default.
 */
package lansaren.anvil.service;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.annotation.Alphanumeric;

public interface Service extends Disposable {

    String getName();

    @Alphanumeric
    long getId();

    default void open() {
    }

    default void close() {
    }

}
