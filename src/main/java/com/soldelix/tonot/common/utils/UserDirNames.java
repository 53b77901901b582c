package com.soldelix.tonot.common.utils;

/**
 * Formats an id for use as a name in paths and share links; a missing id gives an empty name.
 */
public class UserDirNames {
    public static String format(String id) {
        return id == null ? "" : id.trim();
    }
}
