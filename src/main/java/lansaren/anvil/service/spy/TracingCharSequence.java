/*
 * Wraps a CharSequence together with a MutableInt that it shares with the call that handed it out.
 * Every method goes through target(), which checks that flag before it delegates. In heavy mode
 * the constructor records the current stack, so a later stale use can report where the object was
 * obtained.
 */
package lansaren.anvil.service.spy;

import lansaren.anvil.util.MutableInt;

/**
 * Delegates to the target until valid drops to 0, then throws StaleObjectUsageException.
 */
public final class TracingCharSequence implements CharSequence {

    private final CharSequence target;
    private final MutableInt valid;
    private final StackTraceElement[] obtainedAt;

    public TracingCharSequence(final CharSequence target, final MutableInt valid) {
        this.target = target;
        this.valid = valid;
        this.obtainedAt = TracingUtil.MODE_HEAVY ? Thread.currentThread().getStackTrace() : null;
    }

    @Override
    public int length() {
        return target().length();
    }

    @Override
    public char charAt(final int index) {
        return target().charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return target().subSequence(start, end);
    }

    @Override
    public String toString() {
        // toString is checked too, so even logging a stale sequence throws.
        return target().toString();
    }

    private CharSequence target() {
        // Only 0 counts as stale; any other value lets the call through.
        if (valid.get() == 0) {
            // The exception names the wrapped object's class, not this wrapper's.
            throw new StaleObjectUsageException(target.getClass(), obtainedAt);
        }
        return target;
    }

}
