package app.imageutil;

import android.os.Debug;

public class MemoryUtils {

    /**
     * Allocated native heap in bytes, truncated to whole KiB.
     */
    public static long getNativeHeapKb() {
        return Debug.getNativeHeapAllocatedSize() / 1024;
    }
}
