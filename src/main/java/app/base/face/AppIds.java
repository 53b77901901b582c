package app.base.face;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AppIds {

    public static final int iv_check = R.id.iv_check;
    public static final int iv_delete = R.id.iv_delete;
    public static final int iv_limit_mask = R.id.iv_limit_mask;
    public static final int iv_thumb = R.id.iv_thumb;
    public static final int tv_title = R.id.tv_title;
    public static final int v_hint = R.id.v_hint;

    private AppIds() {
    }
}
