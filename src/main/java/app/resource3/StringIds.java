package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringIds {

    public static final int confirmDialogTheme = R.style.confirmDialogTheme;
    public static final int messageDialogTheme = R.style.messageDialogTheme;
    public static final int overlayDialogTheme = R.style.overlayDialogTheme;
    public static final int toolbar_text_appearance = R.style.toolbar_text_appearance;
    public static final int toolbar_text_appearance_secondary = R.style.toolbar_text_appearance_secondary;

    private StringIds() {
    }
}
