package app.base;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringIds {

    public static final int importCountFormat = R.string.importCountFormat;
    public static final int nonWifiSizeTip = R.string.nonWifiSizeTip;

    private StringIds() {
    }
}
