package com.app.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Drawables {

    public static final int right_text_bg = R.drawable.right_text_bg;

    private Drawables() {
    }
}
