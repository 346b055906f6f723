/*
 * Read view of a message holding one required sequence number.
 */
package lansaren.anvil.message;

import lansaren.anvil.util.annotation.Required;

public interface SequenceReset {

    @Required
    long getSequence();

}
