package app.core.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AlbumStrings {

    public static final int pageCountFormat = R.string.pageCountFormat;
    public static final int progressFormat = R.string.progressFormat;

    private AlbumStrings() {
    }
}
