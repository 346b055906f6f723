package lansaren.anvil.service.spy;

/**
 * Thrown on use of a traced object after the call that handed it out has returned. When the stack
 * where it was obtained is known (heavy mode), it is attached as the cause.
 */
public class StaleObjectUsageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StaleObjectUsageException(final Class<?> type, final StackTraceElement[] obtainedAt) {
        super("Stale object usage: " + type.getName(), obtainedAt == null ? null : obtainedAt(obtainedAt));
    }

    private static Throwable obtainedAt(final StackTraceElement[] stack) {
        final Throwable cause = new Throwable("Object obtained at");
        cause.setStackTrace(stack);
        return cause;
    }

}
