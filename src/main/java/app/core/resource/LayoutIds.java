package app.core.resource;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutIds {

    public static final int activity_adjust_photo = R.layout.activity_adjust_photo;
    public static final int item_course_tag = R.layout.item_course_tag;
    public static final int item_edit_list_date = R.layout.item_edit_list_date;
    public static final int item_publish_effect = R.layout.item_publish_effect;
    public static final int item_word_album = R.layout.item_word_album;

    private LayoutIds() {
    }
}
