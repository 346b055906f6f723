/*
 * Computes a CRC32 over a region of a Buffer by copying it in chunks through one 4096-byte array
 * per thread, so repeated calls need no new array.
 */
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.util.buffer.Buffer;

import java.util.zip.CRC32;

public final class JournalSnapshot {

    private static final ThreadLocal<byte[]> CHUNK = ThreadLocal.withInitial(() -> new byte[4096]);

    private JournalSnapshot() {
    }

    public static int computeCrc32Checksum(final Buffer buffer, final int offset, final int length) {
        final byte[] chunk = CHUNK.get();
        final CRC32 crc = new CRC32();
        for (int done = 0; done < length; ) {
            // A length of 10000 is read as 4096, 4096 and 1808; a length of zero or less reads
            // nothing.
            final int size = Math.min(chunk.length, length - done);
            buffer.getBytes(offset + done, chunk, 0, size);
            crc.update(chunk, 0, size);
            done += size;
        }
        // The 32-bit value comes back as a signed int, so it can be negative.
        return (int) crc.getValue();
    }

}
