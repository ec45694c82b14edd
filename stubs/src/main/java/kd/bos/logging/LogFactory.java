// Stand-in for the platform's logger factory: loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                // info and warn log at FINE, which is hidden by default, unlike the platform's
                // logger; error logs at WARNING.
                logger.log(Level.FINE, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                logger.log(Level.FINE, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                logger.log(Level.WARNING, message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                logger.log(Level.FINEST, message, args);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINEST);
            }
        };
    }
}
