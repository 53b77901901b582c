/*
 * Gives this package's code color resource ids from the app's R class under its own constant
 * names; the class holds only these constants and cannot be instantiated.
 */
package app.resources.ids;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorRes {

    public static final int descBackground = R.color.descBackground;
    public static final int drawableDone = R.color.drawableDone;
    public static final int drawablePending = R.color.drawablePending;
    public static final int empty_photo_bg = R.color.empty_photo_bg;
    public static final int empty_photo_selected_bg = R.color.empty_photo_selected_bg;
    /**
     * These two are color ids separate from drawableDone and drawablePending, so changing the
     * color of one pair leaves the other as it is.
     */
    public static final int ic_progress_done = R.color.ic_progress_done;
    public static final int ic_progress_pending = R.color.ic_progress_pending;
    /**
     * Color ids; app.ui.res.DrawableRes holds drawable ids under the same two names, and the two
     * kinds are different resources.
     */
    public static final int ic_selected = R.color.ic_selected;
    public static final int ic_unselected = R.color.ic_unselected;
    public static final int iconAlbum = R.color.iconAlbum;
    public static final int iconDone = R.color.iconDone;
    public static final int iconProgress = R.color.iconProgress;
    public static final int iconSelect = R.color.iconSelect;
    public static final int iconSelectAll = R.color.iconSelectAll;
    public static final int normalBackground = R.color.normalBackground;
    public static final int photoPlaceholder = R.color.photoPlaceholder;
    /**
     * placeholder and photoPlaceholder are two distinct color resources.
     */
    public static final int placeholder = R.color.placeholder;
    public static final int recordSelectedBackground = R.color.recordSelectedBackground;
    public static final int right_text_color = R.color.right_text_color;
    public static final int selectedBackground = R.color.selectedBackground;
    public static final int toolbar_action = R.color.toolbar_action;

    private ColorRes() {
    }
}
