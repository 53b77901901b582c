package com.app.teacher;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class Colors {

    public static final int black = R.color.black;
    public static final int protocol_text_link = R.color.protocol_text_link;

    private Colors() {
    }
}
