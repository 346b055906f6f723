/*
 * Callback taking one message's type and the bytes holding it within a buffer.
 */
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.Buffer;

@FunctionalInterface
public interface MessageHandler {

    void onMessage(int messageType, Buffer buffer, int offset, int length);

}
