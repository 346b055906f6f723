// A small stand-in for the outside gflog logging library, which no registry serves.
package lansaren.gflog;

public final class LogFactory {

    public static Log getLog(final Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log(name);
    }

}
