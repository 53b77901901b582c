package app.core.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Drawables {

    public static final int next_button_bg = R.drawable.next_button_bg;
    public static final int publish_button_bg = R.drawable.publish_button_bg;

    private Drawables() {
    }
}
