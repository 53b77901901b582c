package app.base;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StyleIds {

    public static final int dialogTheme = R.style.dialogTheme;

    private StyleIds() {
    }
}
