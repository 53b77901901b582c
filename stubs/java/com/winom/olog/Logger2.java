// Stands for the olog logging library (com.winom.olog): the static Logger2 facade, forwarded to Logger.
package com.winom.olog;

public class Logger2 {
    public static void debug(String tag, String msg) {
        Logger.log(Logger.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Logger.log(Logger.DEBUG, tag, msg, tr);
    }

    public static void debug(String tag, String fmt, Object... args) {
        Logger.log(Logger.DEBUG, tag, Logger.format(fmt, args), null);
    }

    public static void d(String tag, String msg) {
        Logger.log(Logger.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Logger.log(Logger.DEBUG, tag, msg, tr);
    }

    public static void d(String tag, String fmt, Object... args) {
        Logger.log(Logger.DEBUG, tag, Logger.format(fmt, args), null);
    }

    public static void info(String tag, String msg) {
        Logger.log(Logger.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Logger.log(Logger.INFO, tag, msg, tr);
    }

    public static void info(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void i(String tag, String msg) {
        Logger.log(Logger.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Logger.log(Logger.INFO, tag, msg, tr);
    }

    public static void i(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void log(String tag, String msg) {
        Logger.log(Logger.INFO, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable tr) {
        Logger.log(Logger.INFO, tag, msg, tr);
    }

    public static void log(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void warn(String tag, String msg) {
        Logger.log(Logger.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Logger.log(Logger.WARN, tag, msg, tr);
    }

    public static void warn(String tag, String fmt, Object... args) {
        Logger.log(Logger.WARN, tag, Logger.format(fmt, args), null);
    }

    public static void w(String tag, String msg) {
        Logger.log(Logger.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Logger.log(Logger.WARN, tag, msg, tr);
    }

    public static void w(String tag, String fmt, Object... args) {
        Logger.log(Logger.WARN, tag, Logger.format(fmt, args), null);
    }

    public static void error(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void e(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void e(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void logException(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void errorWithCause(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void logFailureWithCause(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void errorWithException(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void errorf(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void errorWithArgs(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void infof(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void logf(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void logFormatted(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void warnFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.WARN, tag, Logger.format(fmt, args), null);
    }

    public static void logError(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void logFailure(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void flush() {
        Logger.flush();
    }
}
