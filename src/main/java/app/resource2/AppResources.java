package app.resource2;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AppResources {

    public static final int colorSelected = R.color.colorSelected;
    public static final int colorUnselected = R.color.colorUnselected;
    public static final int placeholderImage = R.drawable.placeholder_image;

    private AppResources() {
    }
}
