/*
 * Caches the default display's pixel size and density in static fields so that later calls can
 * convert dp to pixels and return side lengths without a Context. init must run first. Until it
 * reaches the metrics read, every cached value stays zero, so dpToPx and the side methods return
 * 0. init uses the display's real metrics when it can and otherwise falls back to getMetrics.
 */
package app.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public final class ScreenUtils {

    private static Context context;

    private static int screenWidth, screenHeight;

    private static float density;

    private static int densityDpi;

    private static DisplayMetrics displayMetrics;

    /**
     * For non-negative dp, adding 0.5 before truncating rounds to the nearest pixel: with density
     * 2.75, dp 10 gives 27.5 + 0.5 = 28.
     */
    public static int dpToPx(final float dp) {
        return (int) (dp * density + 0.5f);
    }

    public static int getShorterOrLongerSide(final boolean shorter) {
        return shorter ? Math.min(screenHeight, screenWidth) : Math.max(screenHeight, screenWidth);
    }

    /**
     * This gives the same result as getShorterOrLongerSide with the flag inverted: on a 1080x1920
     * screen, true here gives 1920 and true there gives 1080.
     */
    public static int getLongerOrShorterSide(final boolean longer) {
        return longer ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
    }

    public static void init(Context context) {
        // The application context is stored so the static field does not hold a shorter-lived
        // context. The given context is used only if that is null.
        ScreenUtils.context = context.getApplicationContext();
        if (ScreenUtils.context == null) {
            ScreenUtils.context = context;
        }

        if (ScreenUtils.context == null) {
            // Each early return leaves the previously cached values unchanged.
            return;
        }

        final WindowManager windowManager =
                (WindowManager) ScreenUtils.context.getSystemService(context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        displayMetrics = new DisplayMetrics();

        final Display display = windowManager.getDefaultDisplay();
        if (display == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            // getRealMetrics is not public before API 17; fall back to getMetrics if reflection fails
            boolean needDefault = false;
            try {
                Class<?> classForName = Class.forName("android.view.Display");
                Method method = classForName.getMethod("getRealMetrics", DisplayMetrics.class);
                // invoke fills displayMetrics in place. Any reflective failure sets needDefault,
                // so getMetrics fills it instead.
                method.invoke(display, displayMetrics);
            } catch (Exception e) {
                e.printStackTrace();
                needDefault = true;
            }

            if (needDefault) {
                display.getMetrics(displayMetrics);
            }
        }

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;

        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        Configuration configuration = context.getResources().getConfiguration();
        int smallestScreenWidthDp = configuration.smallestScreenWidthDp;

        System.out.println("ScreenUtils:    " + displayMetrics + "  display width :" + displayWidth
                + " display height :" + displayHeight + "  swdp = " + smallestScreenWidthDp
                + "  densityDpi = " + densityDpi);

        if (screenWidth > screenHeight) {
        }
    }

}
