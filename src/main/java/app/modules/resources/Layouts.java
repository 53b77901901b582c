package app.modules.resources;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Layouts {

    public static final int activity_batch_edit_add = R.layout.activity_batch_edit_add;
    public static final int activity_batch_edit_title = R.layout.activity_batch_edit_title;

    private Layouts() {
    }
}
