package app.ui.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ColorRes {

    public static final int toolbarActionText = R.color.toolbarActionText;
    public static final int toolbar_text = R.color.toolbar_text;

    private ColorRes() {
    }
}
