package app.base.face;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AppStrings {

    public static final int select_limit_fifty = R.string.select_limit_fifty;
    public static final int select_limit_ten = R.string.select_limit_ten;

    private AppStrings() {
    }
}
