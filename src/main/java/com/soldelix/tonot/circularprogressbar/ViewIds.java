package com.soldelix.tonot.circularprogressbar;

import com.soldelix.memory.R;

/**
 * Exposes two view ids from R as public constants.
 */
public final class ViewIds {

    public static final int viewIdFirst;

    public static final int viewIdSecond;

    static {
        viewIdFirst = R.id.image_hand_book;
        viewIdSecond = R.id.text_prompt;
    }

}
