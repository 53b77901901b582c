package app.album;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class StringIds {

    public static final int strAge = R.string.strAge;

    private StringIds() {
    }
}
