package com.soldelix.tonot.common.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

/**
 * Screen shape queries.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the activity's screen has a notch (display cutout). Known from Android 9 on, once the
     * window is attached; otherwise false.
     */
    public static boolean hasNotch(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
