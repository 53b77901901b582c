/*
 * Gathers color resource ids as static final int fields, each copied from the R.color entry of the
 * same name. They are used with color lookups such as ContextCompat.getColor or
 * Resources.getColor. The class holds no state beyond these constants, and nothing here depends on
 * call order. Several names differ only by case or word order yet point at distinct resources, so
 * each must be picked by its exact spelling. A wrong spelling resolves to another color rather
 * than failing.
 */
package app.resource;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorIds {

    /**
     * album_group_normal, album_group_selected and album_material_selected are three separate
     * color entries, not variants of one.
     */
    public static final int album_group_normal = R.color.album_group_normal;
    public static final int album_group_selected = R.color.album_group_selected;
    public static final int album_material_selected = R.color.album_material_selected;
    /**
     * avatar_placeholder uses the same R.color entry as the avatar_placeholder field in
     * app.resources.ids.ColorIds, so both fields hold the same id.
     */
    public static final int avatar_placeholder = R.color.avatar_placeholder;
    public static final int bg_full_screen = R.color.bg_full_screen;
    public static final int bg_normal = R.color.bg_normal;
    public static final int bg_selected = R.color.bg_selected;
    /**
     * buttonText reads R.color.buttonText, which is a different entry from each of the button_*
     * fields below, so changing one resource leaves the others as they were.
     */
    public static final int buttonText = R.color.buttonText;
    /**
     * button_disabled_text and button_text_disabled are distinct R.color entries, as are
     * button_enabled_text and button_text_enabled. Their ids differ even though they use the same
     * words.
     */
    public static final int button_disabled_text = R.color.button_disabled_text;
    public static final int button_enabled_text = R.color.button_enabled_text;
    public static final int button_text_disabled = R.color.button_text_disabled;
    public static final int button_text_enabled = R.color.button_text_enabled;
    public static final int card_normal = R.color.card_normal;
    public static final int checked_name = R.color.checked_name;
    /**
     * colorDefault through colorWarning use camel-case resource names. colorNormal is not the same
     * resource as textNormal or text_normal further down.
     */
    public static final int colorDefault = R.color.colorDefault;
    public static final int colorNormal = R.color.colorNormal;
    public static final int colorPlaceholder = R.color.colorPlaceholder;
    /**
     * colorSelected and colorUnselected share their R.color entries with the same-named fields in
     * app.resource2.AppResources, so either class yields equal ids.
     */
    public static final int colorSelected = R.color.colorSelected;
    public static final int colorTagged = R.color.colorTagged;
    public static final int colorUnselected = R.color.colorUnselected;
    public static final int colorWarning = R.color.colorWarning;
    public static final int color_highlight = R.color.color_highlight;
    public static final int count_bar_background = R.color.count_bar_background;
    public static final int count_highlight = R.color.count_highlight;
    public static final int d = R.color.d;
    public static final int dark_text = R.color.dark_text;
    /**
     * deleteMessageText, delete_warning and delete_warning_text are three distinct R.color entries
     * with three separate ids.
     */
    public static final int deleteMessageText = R.color.deleteMessageText;
    public static final int delete_warning = R.color.delete_warning;
    public static final int delete_warning_text = R.color.delete_warning_text;
    public static final int empty_highlight = R.color.empty_highlight;
    public static final int filter_text_active = R.color.filter_text_active;
    public static final int filter_text_normal = R.color.filter_text_normal;
    public static final int finishedText = R.color.finishedText;
    public static final int g = R.color.g;
    /**
     * highlight shares R.color.highlight with the highlight fields in app.resource3.ColorIds and
     * app.resources.ids.ColorIds, so all three hold one id.
     */
    public static final int highlight = R.color.highlight;
    public static final int image_placeholder = R.color.image_placeholder;
    public static final int indicator_normal = R.color.indicator_normal;
    public static final int indicator_selected = R.color.indicator_selected;
    public static final int light_background = R.color.light_background;
    public static final int matting_case_text = R.color.matting_case_text;
    public static final int name_highlight = R.color.name_highlight;
    public static final int normal_name = R.color.normal_name;
    public static final int option_normal = R.color.option_normal;
    public static final int option_selected = R.color.option_selected;
    public static final int page_normal_background = R.color.page_normal_background;
    public static final int page_selected_background = R.color.page_selected_background;
    public static final int photo_bg_normal = R.color.photo_bg_normal;
    public static final int photo_bg_selectable = R.color.photo_bg_selectable;
    public static final int picker_divider = R.color.picker_divider;
    public static final int picker_text_primary = R.color.picker_text_primary;
    public static final int picker_text_secondary = R.color.picker_text_secondary;
    /**
     * placeholder is R.color.placeholder, a different entry from colorPlaceholder,
     * image_placeholder and avatar_placeholder in this class.
     */
    public static final int placeholder = R.color.placeholder;
    public static final int poster_list_bg = R.color.poster_list_bg;
    public static final int progress_panel_background = R.color.progress_panel_background;
    public static final int publish_button_text = R.color.publish_button_text;
    public static final int publish_dates_highlight = R.color.publish_dates_highlight;
    public static final int publish_title_highlight = R.color.publish_title_highlight;
    /**
     * rightTextColor is its own resource, apart from right_text_normal and right_text_pressed,
     * which follow it.
     */
    public static final int rightTextColor = R.color.rightTextColor;
    public static final int right_text_normal = R.color.right_text_normal;
    public static final int right_text_pressed = R.color.right_text_pressed;
    /**
     * Each status_* field is a separate resource. The _bg entries are not derived from the plain
     * ones; for example, status_paused and status_paused_bg hold unrelated ids.
     */
    public static final int status_completed = R.color.status_completed;
    public static final int status_error_bg = R.color.status_error_bg;
    public static final int status_paused = R.color.status_paused;
    public static final int status_paused_bg = R.color.status_paused_bg;
    public static final int status_success_bg = R.color.status_success_bg;
    public static final int status_uploading = R.color.status_uploading;
    public static final int tab_indicator = R.color.tab_indicator;
    public static final int tag_normal = R.color.tag_normal;
    public static final int tag_selected = R.color.tag_selected;
    /**
     * textDefault, textNormal and textSelected are camel-case entries, separate from text_normal
     * and text_selected below.
     */
    public static final int textDefault = R.color.textDefault;
    public static final int textNormal = R.color.textNormal;
    public static final int textSelected = R.color.textSelected;
    public static final int text_cancel = R.color.text_cancel;
    public static final int text_disabled = R.color.text_disabled;
    public static final int text_enabled = R.color.text_enabled;
    public static final int text_highlight = R.color.text_highlight;
    /**
     * text_normal uses the same R.color entry as the text_normal field in app.resource3.ColorIds,
     * so both fields hold the same id.
     */
    public static final int text_normal = R.color.text_normal;
    public static final int text_selected = R.color.text_selected;
    public static final int text_tag = R.color.text_tag;
    public static final int titleColor = R.color.titleColor;
    public static final int toolbar_button_text = R.color.toolbar_button_text;
    public static final int upload_active = R.color.upload_active;
    public static final int upload_inactive = R.color.upload_inactive;
    public static final int uploadingText = R.color.uploadingText;
    /**
     * warning, warningText and warning_text are three distinct R.color entries. warningText and
     * warning_text differ only in spelling, yet they hold different ids.
     */
    public static final int warning = R.color.warning;
    public static final int warningText = R.color.warningText;
    public static final int warning_text = R.color.warning_text;
    public static final int z = R.color.z;

    /**
     * Private and empty, so callers reach the fields only through the class name.
     */
    private ColorIds() {
    }
}
