package app.core.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AlbumLayouts {

    public static final int albumItem = R.layout.album_item;

    private AlbumLayouts() {
    }
}
