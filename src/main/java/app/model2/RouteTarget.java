package app.model2;

import android.app.Activity;

/**
 * Asks for a login through WeChat: the activity asking, the activity to open after the login, and whether a
 * login is pending.
 */
public class RouteTarget {
    public Activity activity;
    public Class<? extends Activity> targetClass;
    public boolean enabled;
}
