package com.app.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Layouts {

    public static final int activity_publish_activity = R.layout.activity_publish_activity;

    private Layouts() {
    }
}
