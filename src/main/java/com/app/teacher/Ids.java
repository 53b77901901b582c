/*
 * Gives code in com.app.teacher view ids for findViewById and similar calls without importing
 * com.soldelix.memory.R; each constant equals the R.id field of the same name.
 */
package com.app.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Ids {

    public static final int app_bar = R.id.app_bar;
    public static final int audio_to_text_layout = R.id.audio_to_text_layout;
    public static final int class_select_text = R.id.class_select_text;
    public static final int content_counter = R.id.content_counter;
    public static final int content_edit = R.id.content_edit;
    public static final int img_choose = R.id.img_choose;
    public static final int img_content = R.id.img_content;
    public static final int photo_count_text = R.id.photo_count_text;
    public static final int recycler_view = R.id.recycler_view;
    public static final int select_all_text = R.id.select_all_text;
    public static final int title_counter = R.id.title_counter;
    public static final int title_edit = R.id.title_edit;

    /**
     * Private so the class cannot be instantiated; it is used only through its static constants.
     */
    private Ids() {
    }
}
