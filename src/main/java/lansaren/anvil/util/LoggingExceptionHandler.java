package lansaren.anvil.util;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

/**
 * Logs each exception at error level and lets the caller go on.
 */
public class LoggingExceptionHandler implements ExceptionHandler {

    private static final Log LOG = LogFactory.getLog(LoggingExceptionHandler.class);

    public static final LoggingExceptionHandler DEFAULT = new LoggingExceptionHandler();

    @Override
    public void onException(final Throwable e) {
        LOG.error("Unhandled exception: %s").with(e);
    }

}
