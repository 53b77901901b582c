package app.kit.res;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringRes {

    public static final int publish_notification_content = R.string.publish_notification_content;
    public static final int publish_notification_title = R.string.publish_notification_title;

    private StringRes() {
    }
}
