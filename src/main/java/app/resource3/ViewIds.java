package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int appHeader = R.id.appHeader;
    public static final int headerLeftOpt = R.id.headerLeftOpt;
    public static final int headerMiddleOpt = R.id.headerMiddleOpt;
    public static final int headerRightOpt = R.id.headerRightOpt;
    public static final int headerToolbar = R.id.headerToolbar;

    private ViewIds() {
    }
}
