package base.kit.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class layout {

    public static final int activity_matching_list = R.layout.activity_matching_list;
    public static final int fragment_guide_group_date_item = R.layout.fragment_guide_group_date_item;
    public static final int fragment_guide_group_photo_item = R.layout.fragment_guide_group_photo_item;

    private layout() {
    }
}
