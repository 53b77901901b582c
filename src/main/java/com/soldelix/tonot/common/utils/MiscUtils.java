/*
 * Assorted static helpers: checking that a constants class holds only distinct int values,
 * truncating text, reading the app version name, seeding a shared Random, and a null-or-empty
 * string test.
 */
package com.soldelix.tonot.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.winom.olog.Log;
import app.util.AppProperties;

import java.lang.reflect.Field;
import java.util.Random;

public class MiscUtils {

    static Random sharedRandom;
    static Gson gson = new Gson();

    /**
     * Walks every public field of cls, skipping the instant-run change field and serialVersionUID.
     * Any other non-int field, or two fields with the same int, throws RuntimeException. intMap
     * marks seen values with 1, because SparseIntArray returns the default 0 for absent keys.
     * Returns 1 when the check passes.
     */
    public static int checkIntConstants(Class<?> cls) {
        SparseIntArray intMap = new SparseIntArray();
        Field[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            // 如果是instant-run的代码需要忽略
            if ("com.android.tools.fd.runtime.IncrementalChange".equals(field.getType().getName())) {
                continue;
            }

            // 如果是serialId需要忽略
            if ("serialVersionUID".equals(field.getName())) {
                continue;
            }

            if (field.getType() != Integer.TYPE) {
                throw new RuntimeException("this class only have int value");
            }
            try {
                int value = field.getInt(null);
                if (intMap.get(value, 0) == 0) {
                    intMap.put(value, 1);
                } else {
                    throw new RuntimeException("this class have duplicate value");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Strings of len chars or more keep their first len-1 chars plus "...", so truncate("abcdef",
     * 4) gives "abc...", and the result can be longer than len. Shorter, null or empty input comes
     * back unchanged.
     */
    public static String truncate(String str, int len) {
        if (!TextUtils.isEmpty(str) && str.length() >= len) {
            return str.substring(0, len - 1) + "...";
        }
        return str;
    }

    public static String getVersionName() {
        String version;
        try {
            Context context = AppProperties.getInstance().getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = info.versionName;
        } catch (Exception e) {
            Log.error("MiscUtils", "getVersionName failed ");
            // The version name is null whenever the package lookup fails.
            version = null;
        }
        return version;
    }

    /**
     * The lock covers only the lazy creation of sharedRandom; setSeed runs after it on the shared
     * instance.
     */
    public static void seedRandom(long seed) {
        synchronized (MiscUtils.class) {
            if (sharedRandom == null) {
                sharedRandom = new Random();
            }
        }
        sharedRandom.setSeed(seed);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
