/*
 * Wraps a widget diff whose native context is created from raw bytes and pairs it with the page
 * identity decoded from that diff's custom data. GenDiff returns a diff only when the context is
 * non-zero and the custom data is present and decodes; otherwise it returns null.
 */
package com.soldelix.tonot.libmediaeffect.album.diff;

import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;
import com.winom.olog.Log;

public final class LQAlbumPageDiff extends LQWidgetDiff {
    private LQAlbumPagePrimary mPrimary = null;

    public LQAlbumPagePrimary getPrimary() {
        return mPrimary;
    }

    public static LQAlbumPageDiff GenDiff(final byte[] diffData) {
        final LQAlbumPageDiff diff = new LQAlbumPageDiff();
        // Create and GetCustomData are inherited, and a zero context counts as failed creation.
        diff.mContext = diff.Create(diffData);
        if (0 != diff.mContext) {
            final byte[] customData = diff.GetCustomData(diff.mContext);
            if (null == customData || 0 == customData.length) {
                Log.e("LQAlbumPageDiff", "custom data nil or empty " + (null == customData));
                return null;
            }
            diff.mPrimary = LQAlbumPagePrimary.decode(customData);
            if (null == diff.mPrimary) {
                Log.e("LQAlbumPageDiff", "failed to decode custom data");
                return null;
            }
            return diff;
        }
        return null;
    }

    private LQAlbumPageDiff() {
        super();
    }

    /**
     * Takes an existing context and primary as given, without checking either.
     */
    public LQAlbumPageDiff(final LQAlbumPagePrimary primary, final long _mContext) {
        super();
        mPrimary = primary;
        mContext = _mContext;
    }
}
