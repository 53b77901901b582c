/*
 * Holds application-wide state built once by init: the context, a tag string, the screen density,
 * and whether a content provider returned at least one row. getInstance throws until init has run,
 * so every helper that reads the context or density through it depends on init being called first.
 * The debug and provider flags are static and shared, and providerReady is recomputed on each
 * init. isTestMode reports a flag kept in ApiUrls rather than state held here.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.config.ApiUrls;

import org.greenrobot.eventbus.EventBus;

public class AppProperties {
    @SuppressLint("StaticFieldLeak")
    private static AppProperties instance;

    private final Context context;
    private final String appTag;
    private float density;

    private static boolean debug;
    private static boolean providerReady;

    public Context getContext() {
        return context;
    }

    public boolean isProviderReady() {
        return providerReady;
    }

    public String getAppTag() {
        return appTag;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public float getDensity() {
        return density;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isTestMode() {
        return ApiUrls.isIpOverridden;
    }

    public void setDebug(boolean debug) {
        AppProperties.debug = debug;
    }

    private AppProperties(Context context, String appTag) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(dm);

        this.density = context.getResources().getDisplayMetrics().density;
        this.appTag = appTag;
        // The provider query runs synchronously inside the constructor, so init waits on the
        // content resolver.
        providerReady = queryProviderReady();
    }

    private boolean queryProviderReady() {
        try {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://helper.provider.example"),
                    new String[]{"value"},
                    null,
                    null,
                    null);

            if (cursor != null) {
                // moveToFirst is true only when the cursor has at least one row, so an empty
                // result counts as not ready.
                boolean result = cursor.moveToFirst();
                cursor.close();
                return result;
            }
        } catch (Exception e) {
            // Any exception from the query is logged and the method falls through to return false.
            com.winom.olog.Log.warn(EventBus.TAG, "query failed, " + e.getMessage());
        }

        return false;
    }

    public static AppProperties getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please init AppProperties first!");
        }
        return instance;
    }

    /**
     * Each call replaces the previous instance, and nothing prevents re-initialization.
     */
    public static void init(Context context, String appTag) {
        instance = new AppProperties(context, appTag);
    }
}
