/*
 * Read view of a shutdown response naming its service by alphanumeric id.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Required;

public interface ShutdownResponse {

    @Required @Alphanumeric
    long getServiceId();

}
