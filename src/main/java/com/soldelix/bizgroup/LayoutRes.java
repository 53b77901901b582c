package com.soldelix.bizgroup;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int activity_check_album = R.layout.activity_check_album;
    public static final int activity_face_setting = R.layout.activity_face_setting;
    public static final int checkAlbumItem = R.layout.check_album_item;
    public static final int item_effect_pack = R.layout.item_effect_pack;
    public static final int item_new_add_group = R.layout.item_new_add_group;
    public static final int item_publish_face = R.layout.item_publish_face;
    public static final int item_string_image = R.layout.item_string_image;
    public static final int layout_guide_set_name = R.layout.layout_guide_set_name;

    private LayoutRes() {
    }
}
