/*
 * Reads one string from another app's content provider: the "value" column of the first row whose
 * key matches, or null when there is no row or the query fails. queryValue supplies the
 * application Context from AppProperties.
 */
package com.soldelix.tonot.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.util.AppProperties;

public class MemoryAssistQuery {

    public static String queryProviderValue(Context context, String key) {
        String value = null;
        try {
            Uri MY_URI = Uri.parse("content://com.soldelix.memoryassist.provider");
            Cursor cursor = context.getContentResolver().query(MY_URI,
                    new String[]{"value"}, "key=?",
                    new String[]{key}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read.
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.w("MemoryAssistQuery", "query failed, " + e.getMessage());
        }
        return value;
    }

    public static String queryValue(String key) {
        return queryProviderValue(AppProperties.getInstance().getContext(), key);
    }
}
