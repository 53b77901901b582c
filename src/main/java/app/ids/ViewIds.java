package app.ids;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class ViewIds {

    public static final int image = R.id.image;
    public static final int rotateLayout = R.id.rotateLayout;
    public static final int title = R.id.title;

    private ViewIds() {
    }
}
