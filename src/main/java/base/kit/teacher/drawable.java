package base.kit.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class drawable {

    public static final int bg_button_disabled = R.drawable.bg_button_disabled;
    public static final int bg_button_enabled = R.drawable.bg_button_enabled;

    private drawable() {
    }
}
