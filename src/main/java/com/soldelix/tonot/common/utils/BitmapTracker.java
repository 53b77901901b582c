/*
 * Counts bitmap creation attempts reported by the bitmap helpers and sums the allocation size of
 * each bitmap produced. A null bitmap counts as a failure: all counters are logged with current
 * memory info and, at most once per ten seconds, uploaded as a statistics event. The counters are
 * static and unsynchronized, so every caller in the process shares them.
 */
package com.soldelix.tonot.common.utils;

import android.graphics.Bitmap;

import com.winom.olog.Log;
import app.imageutil.MemoryUtils;
import app.statistics.StatisticsUploader;

import java.util.HashMap;
import java.util.Map;

public class BitmapTracker {
    private static int createCount;
    private static long allocatedBytes;
    private static int failedCount;
    private static long lastReportTime;

    private static void logStats(int width, int height) {
        Log.warnFormat("BitmapTracker",
                "Create bitmap count: %d, failed: %d, w: %d, h: %d, memory: " + MemoryUtils.getMemoryInfo(),
                createCount, failedCount, width, height);
    }

    public static void track(Bitmap bitmap, int width, int height) {
        // Counts attempts, so a failed creation raises both this and failedCount.
        createCount++;
        if (bitmap != null) {
            allocatedBytes += bitmap.getAllocationByteCount();
        } else {
            failedCount++;
            logStats(width, height);
            reportIfDue(width, height);
        }
    }

    // Reports a failed creation at most once every 10 seconds
    private static void reportIfDue(int width, int height) {
        long now = System.currentTimeMillis();
        // lastReportTime starts at 0, so the first failure always uploads; failures within 10000
        // ms of the last upload are only logged.
        if (now - lastReportTime > 10000) {
            Map<String, String> params = new HashMap<>();
            params.put("event", "bitmapTracker");
            params.put("value0", String.valueOf(createCount));
            params.put("value1", String.valueOf(allocatedBytes));
            params.put("value2", String.valueOf(failedCount));
            params.put("value3", String.valueOf(width));
            params.put("value4", String.valueOf(height));
            StatisticsUploader.INSTANCE.logParams(params);
            lastReportTime = now;
        }
    }
}
