package lansaren.anvil.util;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.gflog.AppendableEntry;

public final class JsonUtil {

    /**
     * Writes the id as a JSON string. The length sits in the top 4 bits, then each character as
     * (c - 32) in 6 bits, first character highest.
     */
    public static void appendAlphanumeric(@Alphanumeric final long value, final AppendableEntry entry) {
        final int length = (int) (value >>> 60);
        entry.append('"');
        for (int i = 0; i < length; i++) {
            final char c = (char) (32 + ((value >>> (54 - 6 * i)) & 0x3F));
            if (c == '"' || c == '\\') {
                entry.append('\\');
            }
            entry.append(c);
        }
        entry.append('"');
    }

}
