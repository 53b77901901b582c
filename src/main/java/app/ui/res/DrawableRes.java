package app.ui.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DrawableRes {

    public static final int customerServiceHelp = R.drawable.customer_service_help;
    public static final int ic_checked = R.drawable.ic_checked;
    public static final int ic_clear = R.drawable.ic_clear;
    public static final int ic_empty_download = R.drawable.ic_empty_download;
    public static final int ic_placeholder = R.drawable.ic_placeholder;
    public static final int ic_selected = R.drawable.ic_selected;
    public static final int ic_unchecked = R.drawable.ic_unchecked;
    public static final int ic_unselected = R.drawable.ic_unselected;

    private DrawableRes() {
    }
}
