// Stands for the olog logging library (com.winom.olog): static level-named logging calls, forwarded to Logger.
package com.winom.olog;

public class Log {
    public static void verbose(String tag, String msg) {
        Logger.log(Logger.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        Logger.log(Logger.DEBUG, tag, msg, null);
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.DEBUG, tag, Logger.format(fmt, args), null);
    }

    public static void info(String tag, String msg) {
        Logger.log(Logger.INFO, tag, msg, null);
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.INFO, tag, Logger.format(fmt, args), null);
    }

    public static void warn(String tag, String msg) {
        Logger.log(Logger.WARN, tag, msg, null);
    }

    public static void warnFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.WARN, tag, Logger.format(fmt, args), null);
    }

    public static void e(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        Logger.log(Logger.ERROR, tag, msg, null);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        Logger.log(Logger.ERROR, tag, Logger.format(fmt, args), null);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        Logger.log(Logger.ERROR, tag, msg, tr);
    }

    public static void exception(String tag, Throwable tr) {
        Logger.log(Logger.ERROR, tag, String.valueOf(tr), tr);
    }

    public static void flush() {
        Logger.flush();
    }
}
