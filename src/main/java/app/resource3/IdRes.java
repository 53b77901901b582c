/*
 * Lists view ids as static final int fields, each copied from the same-named R.id entry, for
 * findViewById-style lookups. An id resolves to a view only within a layout that declares it. The
 * class holds no state, and its values do not depend on call order.
 */
package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class IdRes {

    public static final int appbar = R.id.appbar;
    public static final int border_layout = R.id.border_layout;
    /**
     * close_button and ivClose are two distinct ids, so a lookup must use the one that the
     * inflated layout declares.
     */
    public static final int close_button = R.id.close_button;
    public static final int delete_button = R.id.delete_button;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int edit_text = R.id.edit_text;
    public static final int fl_record = R.id.fl_record;
    public static final int guideImage = R.id.guideImage;
    public static final int guideText = R.id.guideText;
    public static final int guideTitle = R.id.guideTitle;
    public static final int hint_layout = R.id.hint_layout;
    public static final int ivClose = R.id.ivClose;
    public static final int iv_item_icon = R.id.iv_item_icon;
    public static final int iv_keyboard = R.id.iv_keyboard;
    public static final int ll_recording = R.id.ll_recording;
    public static final int loading_icon = R.id.loading_icon;
    public static final int loading_text = R.id.loading_text;
    public static final int play_icon = R.id.play_icon;
    public static final int player_view = R.id.player_view;
    public static final int preview_button = R.id.preview_button;
    public static final int save_button = R.id.save_button;
    public static final int speed_text = R.id.speed_text;
    public static final int tag_relayout = R.id.tag_relayout;
    /**
     * toolbar_right_text is an R.id value, while the field of the same name in
     * app.resource3.ColorIds reads R.color. Id and color are separate resource types, so the two
     * ints are unrelated.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_right_image = R.id.toolbar_right_image;
    public static final int toolbar_right_text = R.id.toolbar_right_text;
    /**
     * tvCheck through tvTitle are camel-case ids. tvTitle is R.id.tvTitle, distinct from
     * R.id.tv_title in app.resource2.IdRes.
     */
    public static final int tvCheck = R.id.tvCheck;
    public static final int tvMessage = R.id.tvMessage;
    public static final int tvNegative = R.id.tvNegative;
    public static final int tvNeutral = R.id.tvNeutral;
    public static final int tvPositive = R.id.tvPositive;
    /**
     * tvTitle and tv_item_title below are separate ids.
     */
    public static final int tvTitle = R.id.tvTitle;
    public static final int tv_item_hint_info = R.id.tv_item_hint_info;
    public static final int tv_item_title = R.id.tv_item_title;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_status = R.id.tv_status;
    /**
     * wave_left and wave_right are two separate ids, one per view.
     */
    public static final int wave_left = R.id.wave_left;
    public static final int wave_right = R.id.wave_right;

    /**
     * Private and empty, so only the static fields are used.
     */
    private IdRes() {
    }
}
