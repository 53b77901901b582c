/*
 * Collects drawable resource ids as static final int fields. Several field names are camel-case
 * forms of the underlying resource name; for example, albumCover reads R.drawable.album_cover and
 * progressPage reads R.drawable.progress_page.
 */
package app.resource2;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DrawableRes {

    public static final int albumCover = R.drawable.album_cover;
    public static final int bg_dark = R.drawable.bg_dark;
    /**
     * check_normal and check_selected, ic_checked and ic_unchecked, ic_selected and ic_unselected,
     * and iconSelected and iconUnselected are eight separate drawables. None of them is an alias
     * of another.
     */
    public static final int check_normal = R.drawable.check_normal;
    public static final int check_selected = R.drawable.check_selected;
    public static final int coverPlaceholder = R.drawable.cover_placeholder;
    public static final int defaultIcon = R.drawable.default_icon;
    public static final int ic_checked = R.drawable.ic_checked;
    public static final int ic_progress_done = R.drawable.ic_progress_done;
    public static final int ic_progress_undone = R.drawable.ic_progress_undone;
    public static final int ic_selected = R.drawable.ic_selected;
    public static final int ic_unchecked = R.drawable.ic_unchecked;
    public static final int ic_unselected = R.drawable.ic_unselected;
    /**
     * iconSelectAll and iconSelectNone read R.drawable.icon_select_all and
     * R.drawable.icon_select_none.
     */
    public static final int iconSelectAll = R.drawable.icon_select_all;
    public static final int iconSelectNone = R.drawable.icon_select_none;
    public static final int iconSelected = R.drawable.icon_selected;
    public static final int iconUnselected = R.drawable.icon_unselected;
    public static final int photo_placeholder = R.drawable.photo_placeholder;
    public static final int progressAlbum = R.drawable.progress_album;
    public static final int progressApply = R.drawable.progress_apply;
    public static final int progressPage = R.drawable.progress_page;

    /**
     * Private and empty, so no instance exists.
     */
    private DrawableRes() {
    }
}
