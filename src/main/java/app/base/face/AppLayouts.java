package app.base.face;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AppLayouts {

    public static final int item_deletable_photo = R.layout.item_deletable_photo;
    public static final int item_select_photo = R.layout.item_select_photo;

    private AppLayouts() {
    }
}
