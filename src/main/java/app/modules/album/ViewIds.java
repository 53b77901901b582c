package app.modules.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int bottom_divider = R.id.bottom_divider;
    public static final int tab_layout = R.id.tab_layout;
    public static final int tv_address = R.id.tv_address;
    public static final int tv_buy = R.id.tv_buy;
    public static final int view_pager = R.id.view_pager;

    private ViewIds() {
    }
}
