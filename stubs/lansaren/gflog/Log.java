// A small stand-in for the outside gflog logging library, which no registry serves.
package lansaren.gflog;

/**
 * A named log. Each call returns a fresh entry, so it is safe from many threads.
 */
public final class Log {

    private final String name;

    Log(final String name) {
        this.name = name;
    }

    public LogEntry info(final String template) {
        return new LogEntry("INFO " + name + ": ", template);
    }

    public LogEntry warn(final String template) {
        return new LogEntry("WARN " + name + ": ", template);
    }

    public LogEntry error(final String template) {
        return new LogEntry("ERROR " + name + ": ", template);
    }

}
