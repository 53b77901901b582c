package app.base.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutIds {

    public static final int activity_edit_list = R.layout.activity_edit_list;
    public static final int layout_edit_list_header = R.layout.layout_edit_list_header;

    private LayoutIds() {
    }
}
