package app.core.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int themeListItem = R.layout.theme_list_item;

    private LayoutRes() {
    }
}
