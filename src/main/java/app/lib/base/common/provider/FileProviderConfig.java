package app.lib.base.common.provider;

import android.content.Context;

/**
 * The app's FileProvider settings: its authority (the package name plus ".provider", as the code's
 * FileProvider.getUriForFile calls use) and the name of the root its files are shared under.
 */
public final class FileProviderConfig {
    private static String authority;
    private static String rootName;

    private FileProviderConfig() {
    }

    public static void init(Context context, String packageName, String name) {
        authority = packageName + ".provider";
        rootName = name;
    }
}
