/*
 * Writes a message into a MutableBuffer starting at the given offset.
 */
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.MutableBuffer;

@FunctionalInterface
public interface Encoder<M> {

    void encode(M message, MutableBuffer buffer, int offset);

}
