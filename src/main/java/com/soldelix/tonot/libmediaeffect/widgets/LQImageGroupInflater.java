/*
 * Builds widget trees through native code from a directory or from a diff handle. The private
 * static helpers wrap the package-private item constructors and the group's addSubItem, so they
 * can be reached through this class with only a native handle.
 */
package com.soldelix.tonot.libmediaeffect.widgets;

public final class LQImageGroupInflater {
    private static native LQImageGroup Inflate(String dir);

    private static LQImageGroup createImageGroup(long context) {
        return new LQImageGroup(context);
    }

    private static LQImageItem createImageItem(long context) {
        return new LQImageItem(context);
    }

    private static LQTextItem createTextItem(long context) {
        return new LQTextItem(context);
    }

    private static void addSubItem(LQImageItem group, LQImageItem item) {
        group.addSubItem(item);
    }

    /**
     * Returns whatever the native Inflate produces for the directory, without any checks on the
     * Java side.
     */
    public static LQImageGroup inflate(String dir) {
        return LQImageGroupInflater.Inflate(dir);
    }

    public static native LQImageGroup InflateDiff(long diff);
}
