/*
 * Process-wide uncaught exception handler. install() makes the singleton the default handler. On a
 * crash it logs and flushes the exception, then passes it to the previously installed handler, or
 * kills the process if there was none.
 */
package com.soldelix.appcommon.core;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    static CrashHandler instance = null;
    Thread.UncaughtExceptionHandler defaultHandler = null;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    boolean flushLogs(Throwable ex) {
        if (ex == null)
            return false;
        try {
            com.winom.olog.Log.exception("LogFlusherBeforeCrash", ex);
            com.winom.olog.Log.flush();
        } catch (Exception e) {
        }
        // Returns false on every path, so uncaughtException always goes on to delegate or exit.
        return false;
    }

    public void install() {
        // Captured before replacing, so the crash can be chained to the prior handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (flushLogs(ex))
            return;
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, ex);
        else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
