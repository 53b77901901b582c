package base.app.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class AlbumStrings {

    public static final int SHARE_FAILED = R.string.SHARE_FAILED;
    public static final int SHARE_REJECTED = R.string.SHARE_REJECTED;

    private AlbumStrings() {
    }
}
