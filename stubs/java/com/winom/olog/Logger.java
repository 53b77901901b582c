// Stands for the olog logging library (com.winom.olog): the core logger, to android.util.Log and the configured log file.
package com.winom.olog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Logger {
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private static final String[] LEVEL_NAMES = {"V", "D", "I", "W", "E"};
    private static volatile int level = DEBUG;
    private static volatile boolean consoleEnabled = true;
    private static LogConfig config;
    private static Writer writer;
    private static String writerDay;

    public static synchronized void init(LogConfig logConfig) {
        closeWriter();
        config = logConfig;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public static synchronized void flush() {
        if (writer != null) {
            try {
                writer.flush();
            } catch (Exception ignored) {
            }
        }
    }

    public static void log(int logLevel, String tag, String msg, Throwable tr) {
        if (logLevel < level) {
            return;
        }
        if (consoleEnabled) {
            switch (logLevel) {
                case VERBOSE: android.util.Log.v(tag, String.valueOf(msg), tr); break;
                case DEBUG: android.util.Log.d(tag, String.valueOf(msg), tr); break;
                case INFO: android.util.Log.i(tag, String.valueOf(msg), tr); break;
                case WARN: android.util.Log.w(tag, String.valueOf(msg), tr); break;
                default: android.util.Log.e(tag, String.valueOf(msg), tr); break;
            }
        }
        writeToFile(logLevel, tag, msg, tr);
    }

    static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (RuntimeException e) {
            return fmt + " " + Arrays.toString(args);
        }
    }

    private static synchronized void writeToFile(int logLevel, String tag, String msg, Throwable tr) {
        if (config == null || config.dir == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        try {
            if (writer == null || !day.equals(writerDay)) {
                closeWriter();
                File dir = new File(config.dir);
                dir.mkdirs();
                String name = (config.prefix == null ? "" : config.prefix) + "_" + day
                        + (config.suffix == null ? "" : config.suffix);
                writer = new FileWriter(new File(dir, name), true);
                writerDay = day;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now))
                    .append(' ').append(LEVEL_NAMES[Math.max(0, Math.min(logLevel, ERROR))])
                    .append('/').append(tag).append(": ").append(msg).append('\n');
            if (tr != null) {
                StringWriter sw = new StringWriter();
                tr.printStackTrace(new PrintWriter(sw));
                sb.append(sw).append('\n');
            }
            writer.write(sb.toString());
            writer.flush();
        } catch (Exception e) {
            closeWriter();
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
            writer = null;
            writerDay = null;
        }
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        log(ERROR, tag, format(fmt, args), null);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        log(INFO, tag, format(fmt, args), null);
    }

    public static void printf(String tag, String fmt, Object... args) {
        log(INFO, tag, format(fmt, args), null);
    }
}
