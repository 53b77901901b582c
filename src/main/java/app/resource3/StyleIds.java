package app.resource3;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StyleIds {

    public static final int headerSubtitleAppearance = R.style.headerSubtitleAppearance;
    public static final int headerTitleAppearance = R.style.headerTitleAppearance;

    private StyleIds() {
    }
}
