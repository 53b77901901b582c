package app.modules.resources;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int avatar = R.id.avatar;
    public static final int tv_invite = R.id.tv_invite;
    public static final int tv_title = R.id.tv_title;

    private ViewIds() {
    }
}
