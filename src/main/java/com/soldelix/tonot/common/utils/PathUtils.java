package com.soldelix.tonot.common.utils;

/**
 * Checks on file paths.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /** Whether a file or folder exists at {@code path}; false for an empty path. */
    public static boolean exists(String path) {
        return FileUtils.fileExists(path);
    }

    public static boolean fileExists(String path) {
        return FileUtils.fileExists(path);
    }
}
