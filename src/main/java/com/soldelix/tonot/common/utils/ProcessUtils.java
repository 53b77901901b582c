/*
 * Finds the name of the running process in one of two ways: by matching its pid against
 * ActivityManager's running app processes, or by reading /proc/<pid>/cmdline.
 * getCurrentProcessName uses the ActivityManager lookup as a fallback, with the context held by
 * AppProperties, when cmdline cannot be read. The name is then classified as the main process when
 * it equals the package name, or as the publish process when it contains ":publish". The class can
 * also kill its own process.
 */
package com.soldelix.tonot.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import app.util.AppProperties;

import com.winom.olog.Log;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/**
 * 进程工具类
 */
public class ProcessUtils {

    /**
     * 根据进程名判断当前进程是否是某进程
     *
     * @param context     context
     * @param processName 进程名
     * @return 是否是某进程
     */
    public static boolean isProcessNamed(final Context context, final String processName) {
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        String currentProcessName = getProcessName(context);
        // This is a suffix match, so "publish" matches "pkg:publish". A null name, meaning the pid
        // was not listed, gives false.
        return currentProcessName != null && currentProcessName.endsWith(processName);
    }

    /**
     * 获取当前进程的名字
     *
     * @param context context
     * @return 当前进程名
     */
    public static String getProcessName(final Context context) {
        return getProcessNameByPid(context, android.os.Process.myPid());
    }

    /**
     * 获取当前进程名
     *
     * @return 当前进程名
     */
    public static String getCurrentProcessName() {
        String currentProcessName = null;
        BufferedReader cmdlineReader = null;
        try {
            // cmdline holds the arguments separated by NUL bytes. trim() removes the trailing NULs
            // because it strips every leading and trailing character at or below U+0020.
            cmdlineReader = new BufferedReader(new FileReader("/proc/"
                    + android.os.Process.myPid() + "/" + "cmdline"));
            String processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            currentProcessName = processName;
        } catch (Throwable throwable) {
            Log.error("ProcessUtils", "can't read process name");
            // Hosts without /proc (Robolectric) name the process through ActivityManager.
            currentProcessName = getProcessNameByPid(AppProperties.getInstance().getContext(), android.os.Process.myPid());
        } finally {
            // The reader is closed on both the success path and the fallback path.
            IoUtils.closeQuietly(cmdlineReader);
        }
        return currentProcessName;
    }

    public static String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns "" when there is no ActivityManager but null when the pid is not found, so
        // callers may see either empty value.
        if (am == null) {
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l != null) {
            for (ActivityManager.RunningAppProcessInfo i : l) {
                if (pid == i.pid) {
                    return i.processName;
                }
            }
        }
        return null;
    }

    /**
     * 判断当前进程是否是该app的主进程
     *
     * @return 是否是主进程
     */
    public static boolean isMainProcess() {
        Context context = AppProperties.getInstance().getContext().getApplicationContext();
        String curProcessName = getCurrentProcessName();
        String mainProcessName = context.getPackageName();
        // Exact comparison with the package name, so a secondary process such as "pkg:publish" is
        // not main. A null current name gives false.
        return mainProcessName.equals(curProcessName);
    }

    /**
     * 判断当前进程是否是该app的推送进程
     *
     * @return 是否是推送进程
     */
    public static boolean isPublishProcess() {
        String curProcessName = getCurrentProcessName();
        // A substring match, so any process name containing ":publish" qualifies.
        return null != curProcessName && curProcessName.contains(":publish");
    }

    public static void killCurrentProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
