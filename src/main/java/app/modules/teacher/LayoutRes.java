package app.modules.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class LayoutRes {

    public static final int fragment_effect_preview = R.layout.fragment_effect_preview;

    private LayoutRes() {
    }
}
