/*
 * Holds one Gson with default settings, which every getGson call returns.
 */
package com.soldelix.tonot.common.utils;

import com.google.gson.Gson;

/**
 * The app's shared Gson instance.
 */
public final class GsonUtils {
    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
