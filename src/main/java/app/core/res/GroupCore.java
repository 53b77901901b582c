/*
 * Maps each string name the effect screen uses to the app's R.string id of the same name, as
 * static int fields for use wherever a string resource id is expected.
 */
package app.core.res;

import com.soldelix.memory.R;

/**
 * String ids under the names the effect screen uses, each the app resource of that name.
 */
public final class GroupCore {

    /**
     * Each field copies the id of the app string resource with the same name, so renaming or
     * removing that resource makes this class fail to compile.
     */
    public static final int cancel = R.string.cancel;
    public static final int confirm = R.string.confirm;
    public static final int effect_choose_success = R.string.effect_choose_success;
    public static final int effect_load_fail = R.string.effect_load_fail;
    public static final int effect_not_ready = R.string.effect_not_ready;
    public static final int effect_set_success = R.string.effect_set_success;
    public static final int load_resource_fail = R.string.load_resource_fail;
    public static final int next_step = R.string.next_step;
    public static final int photo_count_tip = R.string.photo_count_tip;
    public static final int photo_limit_equal_tip = R.string.photo_limit_equal_tip;
    public static final int photo_limit_less_tip = R.string.photo_limit_less_tip;
    public static final int publish = R.string.publish;
    public static final int publish_dialog_description = R.string.publish_dialog_description;
    public static final int publish_fail = R.string.publish_fail;
    public static final int publish_image_dialog_header = R.string.publish_image_dialog_header;
    public static final int publish_success = R.string.publish_success;
    public static final int publish_video_dialog_header = R.string.publish_video_dialog_header;
    public static final int set_effect_dialog_message = R.string.set_effect_dialog_message;
    public static final int set_effect_dialog_title = R.string.set_effect_dialog_title;

    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private GroupCore() {
    }
}
