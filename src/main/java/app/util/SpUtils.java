/*
 * Reads and writes booleans in the app's private SharedPreferences file named sp, obtained through
 * AppProperties' context, so AppProperties.init must run first; putBoolean2 only delegates to
 * putBoolean.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk asynchronously.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static void putBoolean2(String key, boolean value) {
        putBoolean(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static SharedPreferences getPrefs() {
        return AppProperties.getInstance().getContext().getSharedPreferences("sp", Context.MODE_PRIVATE);
    }
}
