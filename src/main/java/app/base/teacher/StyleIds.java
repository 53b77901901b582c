package app.base.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StyleIds {

    public static final int toolbar_title_text = R.style.toolbar_title_text;

    private StyleIds() {
    }
}
