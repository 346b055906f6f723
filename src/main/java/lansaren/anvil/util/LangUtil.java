package lansaren.anvil.util;

public final class LangUtil {

    /**
     * Throws the throwable as it is, checked or not. Declared to return so that callers can write
     * {@code throw LangUtil.rethrowUnchecked(e)}; it never returns.
     */
    public static RuntimeException rethrowUnchecked(final Throwable e) {
        LangUtil.<RuntimeException>rethrow(e);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(final Throwable e) throws T {
        throw (T) e;
    }

}
