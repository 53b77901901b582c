package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int bottom_loading_view = R.layout.bottom_loading_view;
    public static final int confirmDialog = R.layout.confirm_dialog;
    public static final int edit_layout = R.layout.edit_layout;
    public static final int guideOverlay = R.layout.guide_overlay;
    public static final int item_menu = R.layout.item_menu;
    public static final int layout_audio_to_text = R.layout.layout_audio_to_text;
    public static final int list_video_player = R.layout.list_video_player;
    public static final int messageDialog = R.layout.message_dialog;
    public static final int video_player_view = R.layout.video_player_view;

    private LayoutRes() {
    }
}
