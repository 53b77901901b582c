package app.core.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AlbumIds {

    public static final int album_name = R.id.album_name;
    public static final int cover = R.id.cover;
    public static final int name = R.id.name;
    public static final int page_count = R.id.page_count;
    public static final int progress = R.id.progress;

    private AlbumIds() {
    }
}
