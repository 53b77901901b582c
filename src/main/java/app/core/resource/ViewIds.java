package app.core.resource;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_badge = R.id.iv_badge;
    public static final int iv_effect = R.id.iv_effect;
    public static final int rv_photos = R.id.rv_photos;
    public static final int tv_back = R.id.tv_back;
    public static final int tv_date = R.id.tv_date;
    public static final int tv_nickname = R.id.tv_nickname;
    public static final int tv_select_all = R.id.tv_select_all;
    public static final int tv_year = R.id.tv_year;
    public static final int view_add = R.id.view_add;

    private ViewIds() {
    }
}
