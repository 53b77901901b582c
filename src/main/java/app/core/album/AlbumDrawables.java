package app.core.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AlbumDrawables {

    public static final int iconNegative = R.drawable.icon_negative;
    public static final int iconPositive = R.drawable.icon_positive;

    private AlbumDrawables() {
    }
}
