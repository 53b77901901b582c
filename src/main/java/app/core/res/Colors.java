package app.core.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Colors {

    public static final int next_button_text = R.color.next_button_text;
    public static final int publish_button_text = R.color.publish_button_text;

    private Colors() {
    }
}
