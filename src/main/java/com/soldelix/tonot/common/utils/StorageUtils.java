package com.soldelix.tonot.common.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Device storage and CPU figures for the camera's disk check and the statistics fields.
 */
public class StorageUtils {

    /**
     * Bytes free for the app on the external storage, where captures are written; 0 when it
     * cannot be read.
     */
    public static long getFreeSpace() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(dir.getPath());
            return statFs.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getSdcardAvailableSize() {
        return getFreeSpace();
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
