/*
 * Wraps a native diff handle: the constructor adopts an existing handle, while GenDiff builds one
 * from a byte buffer through the inherited Create and returns null when the handle comes back as
 * 0.
 */
package com.soldelix.tonot.libmediaeffect.poster.diff;

import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.winom.olog.Logger2;

public final class LQPosterDiff extends LQWidgetDiff {

    public LQPosterDiff(long context)
    {
        mContext = context;
    }

    public static LQPosterDiff GenDiff(byte[] buff)
    {
        LQPosterDiff diff = new LQPosterDiff(0);
        diff.mContext = diff.Create(buff);
        if (0 == diff.mContext) {
            Logger2.error("LQPosterDiff", "failed to gen diff");
            return null;
        }
        return diff;
    }
}
