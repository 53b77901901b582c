/*
 * Gates slf4j logging with four static level flags before handing the message to the given logger,
 * whose own level configuration still applies. Each level logs only when its own flag and every
 * more severe flag are on.
 */
package app.util.log;

import org.slf4j.Logger;

public class LogUtil {
    private static boolean debugEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    /**
     * Debug, the least severe level, needs all four flags, so switching off any one of them
     * silences debug output; switching off errorEnabled silences every level.
     */
    public static void debug(Logger logger, String message) {
        if(debugEnabled && infoEnabled && warnEnabled && errorEnabled) {
            logger.debug(message);
        }
    }

    public static void debugArgs(Logger logger, String message, Object... args) {
        if(debugEnabled && infoEnabled && warnEnabled && errorEnabled) {
            logger.debug(message, args);
        }
    }

    public static void error(Logger logger, String message) {
        if(errorEnabled) {
            logger.error(message);
        }
    }

    public static void info(Logger logger, String message) {
        if(infoEnabled && warnEnabled && errorEnabled) {
            logger.info(message);
        }
    }

    public static void infoArgs(Logger logger, String message, Object... args) {
        if(infoEnabled && warnEnabled && errorEnabled) {
            logger.info(message, args);
        }
    }

    public static void warn(Logger logger, String message) {
        if(warnEnabled && errorEnabled) {
            logger.warn(message);
        }
    }

    public static void warnArgs(Logger logger, String message, Object... args) {
        if(warnEnabled && errorEnabled) {
            logger.warn(message, args);
        }
    }
}
