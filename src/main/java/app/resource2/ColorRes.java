package app.resource2;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorRes {

    public static final int bg_line_dark = R.color.bg_line_dark;

    private ColorRes() {
    }
}
