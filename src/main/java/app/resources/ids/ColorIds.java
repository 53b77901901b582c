/*
 * Holds color resource ids as static final int fields, each copied from the same-named R.color
 * entry.
 */
package app.resources.ids;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorIds {

    public static final int accent = R.color.accent;
    /**
     * avatar_placeholder, highlight and placeholder share their R.color entries with the
     * same-named fields of app.resource.ColorIds, so either class yields the same id.
     */
    public static final int avatar_placeholder = R.color.avatar_placeholder;
    public static final int count_full = R.color.count_full;
    public static final int count_normal = R.color.count_normal;
    /**
     * defaultAvatar is a different entry from avatar_placeholder, so the two ids differ.
     */
    public static final int defaultAvatar = R.color.defaultAvatar;
    public static final int highlight = R.color.highlight;
    public static final int normal = R.color.normal;
    public static final int placeholder = R.color.placeholder;
    public static final int progress_done = R.color.progress_done;
    public static final int progress_pending = R.color.progress_pending;
    public static final int recordNormalBackground = R.color.recordNormalBackground;
    public static final int textHint = R.color.textHint;
    public static final int textPrimary = R.color.textPrimary;

    /**
     * Private and empty, so the class is never instantiated.
     */
    private ColorIds() {
    }
}
