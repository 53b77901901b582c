/*
 * Wraps a native diff object through a long handle, where 0 means no object. Create builds the
 * handle from a byte buffer, and encode, setCustomData, replaceImageResID and inflate pass it to
 * native calls. release frees it once and sets it to 0, so later calls fall back to null or false
 * instead of reaching native code.
 */
package com.soldelix.tonot.libmediaeffect.widgets.diff;

import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroupInflater;

public class LQWidgetDiff {
    /**
     * Leaves the handle at 0, so every public operation returns null or false until a subclass
     * sets mContext.
     */
    protected LQWidgetDiff() {
        mContext = 0;
    }

    @Deprecated
    public static LQWidgetDiff GenDiff(String albumID, int albumVersion, String pageID, byte[] buf) {
        LQWidgetDiff instance = new LQWidgetDiff(albumID, albumVersion, pageID, 0);
        instance.mContext = instance.Create(buf);
        if (0 == instance.mContext) {
            return null;
        }
        return instance;
    }

    protected final native long Create(byte[] buffer);
    protected final native void Release(long context);
    protected final native byte[] GetCustomData(long context);
    protected final native boolean SetCustomData(long context, String data);
    protected final native boolean ReplaceImageResID(long context, String name_old, String name_new, String source);
    protected final native byte[] Encode(long context);

    /**
     * Owned by this object: it is non-zero from a successful Create until release, and every
     * public method checks it first.
     */
    protected long mContext;

    @Deprecated
    private String mAlbumID;
    @Deprecated
    private int mAlbumVersion;
    @Deprecated
    private String mPageID;

    @Deprecated
    public LQWidgetDiff(String albumID, int albumVersion, String pageID, long context) {
        mAlbumID = albumID;
        mAlbumVersion = albumVersion;
        mPageID = pageID;
        mContext = context;
    }

    @Deprecated
    public String getAlbumID() {
        return mAlbumID;
    }

    @Deprecated
    public int getAlbumVersion() {
        return mAlbumVersion;
    }

    @Deprecated
    public String getPageID() {
        return mPageID;
    }

    /**
     * Returns null without a native object, so a null result can mean either a released diff or
     * whatever Encode returns.
     */
    public final byte[] encode() {
        if (0 != mContext) {
            return Encode(mContext);
        }
        return null;
    }

    public final boolean setCustomData(String data) {
        if (0 != mContext) {
            return SetCustomData(mContext, data);
        }
        return false;
    }

    public final boolean replaceImageResID(String name_old, String name_new, String source) {
        if (0 != mContext) {
            return ReplaceImageResID(mContext, name_old, name_new, source);
        }
        return false;
    }

    /**
     * Inflates a widget tree from this diff's native object through LQImageGroupInflater.
     */
    public final LQImageGroup inflate() {
        if (0 != mContext) {
            return LQImageGroupInflater.InflateDiff(mContext);
        }
        return null;
    }

    /**
     * Zeroing the handle after Release makes a second release a no-op and stops later calls from
     * reaching freed native memory.
     */
    public final void release() {
        if (0 != mContext) {
            Release(mContext);
            mContext = 0;
        }
    }
}
