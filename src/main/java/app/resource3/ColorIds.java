/*
 * Holds color resource ids as static final int fields, each copied from the same-named R.color
 * entry. highlight and text_normal share their entries with the fields of those names in
 * app.resource.ColorIds, so the two classes return equal ids for them.
 */
package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorIds {

    public static final int flat_video_background = R.color.flat_video_background;
    public static final int guideHighlight = R.color.guideHighlight;
    public static final int guideOverlayBackground = R.color.guideOverlayBackground;
    public static final int highlight = R.color.highlight;
    /**
     * menu_icon_color and menu_icon_tint are separate R.color entries with separate ids.
     */
    public static final int menu_icon_color = R.color.menu_icon_color;
    public static final int menu_icon_tint = R.color.menu_icon_tint;
    public static final int muted_video_background = R.color.muted_video_background;
    public static final int scaleTitleNormal = R.color.scaleTitleNormal;
    public static final int side_bar_letter = R.color.side_bar_letter;
    public static final int status_bar = R.color.status_bar;
    public static final int text_focused = R.color.text_focused;
    public static final int text_normal = R.color.text_normal;
    public static final int theme_color = R.color.theme_color;
    /**
     * titleNormal and titleSelected are distinct from scaleTitleNormal above. Each has its own id.
     */
    public static final int titleNormal = R.color.titleNormal;
    public static final int titleSelected = R.color.titleSelected;
    public static final int toolbar_right_text = R.color.toolbar_right_text;

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private ColorIds() {
    }
}
