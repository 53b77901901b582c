package base.kit.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class color {

    public static final int highlight = R.color.highlight;

    private color() {
    }
}
