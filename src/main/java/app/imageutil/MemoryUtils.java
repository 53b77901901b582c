/*
 * Small helpers that report Java heap and native heap figures and turn throwables into text for
 * logs.
 */
package app.imageutil;

import android.os.Debug;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MemoryUtils {

    /**
     * Native allocation in KiB, while the three Runtime getters below return bytes.
     */
    public static long getNativeHeapKb() {
        return Debug.getNativeHeapAllocatedSize() / 1024;
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Java heap (max, total, free) and allocated native heap, in KiB, for logs.
     */
    public static String getMemoryInfo() {
        return "max:" + getMaxMemory() / 1024 + "KB, total:" + getTotalMemory() / 1024 + "KB, free:"
                + getFreeMemory() / 1024 + "KB, native:" + getNativeHeapKb() + "KB";
    }

    /**
     * The throwable's stack trace as text, causes included.
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Same result as getStackTraceString, including the empty string for null.
     */
    public static String getStackTrace(Throwable throwable) {
        return getStackTraceString(throwable);
    }
}
