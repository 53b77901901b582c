/*
 * Exposes drawable resource ids from the app's generated R class as static fields, so this package
 * can name them in camel case or with underscores.
 */
package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DrawableIds {

    /**
     * Camel-case names drop the underscores of the resource name, so bgHeaderOpt holds
     * R.drawable.bg_header_opt.
     */
    public static final int bgHeaderOpt = R.drawable.bg_header_opt;
    public static final int bg_edit_focused = R.drawable.bg_edit_focused;
    public static final int bg_edit_normal = R.drawable.bg_edit_normal;
    public static final int bg_toolbar_right_text = R.drawable.bg_toolbar_right_text;
    public static final int checkboxChecked = R.drawable.checkbox_checked;
    public static final int checkboxUnchecked = R.drawable.checkbox_unchecked;
    /**
     * icBack and ic_back, declared below, both read R.drawable.ic_back, so either name gives the
     * same id.
     */
    public static final int icBack = R.drawable.ic_back;
    public static final int icMore = R.drawable.ic_more;
    public static final int icNavigationNone = R.drawable.ic_navigation_none;
    public static final int ic_back = R.drawable.ic_back;
    public static final int ic_toolbar_back = R.drawable.ic_toolbar_back;
    public static final int ic_toolbar_back_hidden = R.drawable.ic_toolbar_back_hidden;
    public static final int toolbar_more_icon_selector = R.drawable.toolbar_more_icon_selector;
    public static final int video_card_background = R.drawable.video_card_background;
    public static final int video_play_icon = R.drawable.video_play_icon;
    public static final int video_play_icon_flat = R.drawable.video_play_icon_flat;
    public static final int video_play_icon_round = R.drawable.video_play_icon_round;

    /**
     * The private constructor blocks instantiation, so the class only holds static ids.
     */
    private DrawableIds() {
    }
}
