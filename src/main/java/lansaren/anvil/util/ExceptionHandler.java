/*
 * Single callback that receives a caught Throwable for handling.
 */
package lansaren.anvil.util;

public interface ExceptionHandler {

    void onException(Throwable e);

}
