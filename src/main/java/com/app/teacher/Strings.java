/*
 * Gives code in com.app.teacher its text resource ids without importing com.soldelix.memory.R;
 * each constant equals the R.string field of the same name, and only the id is stored, so the text
 * itself is looked up through Android resources when shown.
 */
package com.app.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Strings {

    public static final int activity_choose_class_select_all = R.string.activity_choose_class_select_all;
    public static final int activity_detail_over_3000 = R.string.activity_detail_over_3000;
    public static final int activity_detail_over_50 = R.string.activity_detail_over_50;
    public static final int activity_detail_param_null = R.string.activity_detail_param_null;
    public static final int activity_publish_photo_count = R.string.activity_publish_photo_count;
    public static final int activity_publish_select_class = R.string.activity_publish_select_class;
    public static final int activity_publish_select_photo = R.string.activity_publish_select_photo;
    public static final int activity_publish_selected_all = R.string.activity_publish_selected_all;
    public static final int activity_publish_submit = R.string.activity_publish_submit;
    public static final int activity_publish_success = R.string.activity_publish_success;
    public static final int activity_publish_title = R.string.activity_publish_title;
    public static final int base_param_null = R.string.base_param_null;

    /**
     * Private constructor: the class is a constant holder with no instances, and nothing in it
     * needs initialising beyond the static fields.
     */
    private Strings() {
    }
}
