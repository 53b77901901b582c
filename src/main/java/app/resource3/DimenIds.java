package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DimenIds {

    public static final int headerContentInsetStart = R.dimen.headerContentInsetStart;
    public static final int headerMiddleTextSize = R.dimen.headerMiddleTextSize;
    public static final int headerOptPadding = R.dimen.headerOptPadding;
    public static final int headerOptTextSize = R.dimen.headerOptTextSize;
    public static final int inset_size_toolbar = R.dimen.inset_size_toolbar;
    public static final int menu_item_width = R.dimen.menu_item_width;

    private DimenIds() {
    }
}
