// A small stand-in for the outside gflog logging library, which no registry serves.
package lansaren.gflog;

/**
 * One log line. Each with() fills the next %s; the line goes to standard error once every %s is
 * filled (at once when the template has none). Throwables also print their stack trace.
 */
public final class LogEntry {

    private final StringBuilder line;
    private int next; // index of the next %s, -1 once written
    private Throwable thrown;

    LogEntry(final String prefix, final String template) {
        this.line = new StringBuilder(prefix).append(template);
        this.next = line.indexOf("%s", prefix.length());
        if (next < 0) {
            commit();
        }
    }

    public LogEntry with(final Object value) {
        if (next >= 0) {
            if (value instanceof Throwable) {
                thrown = (Throwable) value;
            }
            final String text = String.valueOf(value);
            line.replace(next, next + 2, text);
            next = line.indexOf("%s", next + text.length());
            if (next < 0) {
                commit();
            }
        }
        return this;
    }

    private void commit() {
        synchronized (System.err) {
            System.err.println(line);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }

}
