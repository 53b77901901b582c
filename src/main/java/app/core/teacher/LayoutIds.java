package app.core.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutIds {

    public static final int view_handle_name = R.layout.view_handle_name;

    private LayoutIds() {
    }
}
