package app.base.editor;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class EditorStringRes {

    public static final int str_replace_age = R.string.str_replace_age;

    private EditorStringRes() {
    }
}
