package lansaren.anvil.util;

public final class CloseHelper {

    /**
     * Closes each non-null one in the order given. All are closed even if some throw; the first
     * failure is then rethrown, with the later ones suppressed in it.
     */
    public static void close(final AutoCloseable... closeables) {
        Throwable error = null;
        for (final AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final Throwable e) {
                    if (error == null) {
                        error = e;
                    } else if (error != e) {
                        error.addSuppressed(e);
                    }
                }
            }
        }
        if (error != null) {
            throw LangUtil.rethrowUnchecked(error);
        }
    }

}
