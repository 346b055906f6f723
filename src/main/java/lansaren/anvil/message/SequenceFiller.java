/*
 * Read view of a message holding one required long delta.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.annotation.Required;

public interface SequenceFiller {

    @Required
    long getDelta();

}
