package lib.ui.base.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StyleIds {

    public static final int AppToolbarSubtitle = R.style.AppToolbarSubtitle;
    public static final int AppToolbarTitle = R.style.AppToolbarTitle;

    private StyleIds() {
    }
}
