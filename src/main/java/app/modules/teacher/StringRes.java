package app.modules.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    public static final int effect_load_failed = R.string.effect_load_failed;
    public static final int resource_load_failed = R.string.resource_load_failed;

    private StringRes() {
    }
}
