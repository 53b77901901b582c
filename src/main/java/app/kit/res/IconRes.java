package app.kit.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class IconRes {

    public static final int ic_notification = R.drawable.ic_notification;

    private IconRes() {
    }
}
