/*
 * Identifies one album page by album id and version, page id and version, unique page id and
 * index, plus an optional custom data string. It converts to and from JSON using short keys.
 * decode reads the same fields that encode writes, and both log and return null on failure instead
 * of throwing.
 */
package com.soldelix.tonot.libmediaeffect.album.diff;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

@NBSInstrumented
public final class LQAlbumPagePrimary {

    @SerializedName("aID")
    private String mAlbumID;
    @SerializedName("aVer")
    private Integer mAlbumVersion;
    @SerializedName("pID")
    private String mPageID;
    @SerializedName("pVer")
    private Integer mPageVersion;
    @SerializedName("pUID")
    private String mPageUniqueID;
    @SerializedName("pIdx")
    private Integer mPageIndex;
    /**
     * Null by default, and a plain Gson instance skips null fields, so encode leaves out
     * "customData" until setCustomData supplies a value.
     */
    @SerializedName("customData")
    private String mCustomData = null;

    public LQAlbumPagePrimary(final String albumID, final int albumVersion, final String pageID, final int pageVersion, final String pageUniqueID, final int pageIndex) {
        mAlbumID = albumID;
        mAlbumVersion = albumVersion;
        mPageID = pageID;
        mPageVersion = pageVersion;
        mPageUniqueID = pageUniqueID;
        mPageIndex = pageIndex;
    }

    /**
     * The InputStreamReader uses the platform default charset, so the bytes must be in that
     * encoding.
     */
    public static LQAlbumPagePrimary decode(final byte[] data) {
        try {
            final Gson gson = new Gson();
            final ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // The stream needs no close, since it only wraps the in-memory array.
            return NBSGsonInstrumentation.fromJson(gson, new InputStreamReader(stream), LQAlbumPagePrimary.class);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.e("LQAlbumPagePrimary", "failed to decode " + e.toString());
            return null;
        }
    }

    public String encode() {
        try {
            final Gson gson = new Gson();
            return NBSGsonInstrumentation.toJson(gson, this);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.e("LQAlbumPagePrimary", "encode failed " + e.toString());
            return null;
        }
    }

    public String getAlbumID() {
        return mAlbumID;
    }

    /**
     * The int getters unbox their Integer fields, so decoding JSON that lacks "aVer", "pVer" or
     * "pIdx" makes the matching getter throw NullPointerException.
     */
    public int getAlbumVersion() {
        return mAlbumVersion;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public String getPageID() {
        return mPageID;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public String getPageUniqueID() {
        return mPageUniqueID;
    }

    public int getPageVersion() {
        return mPageVersion;
    }

    public void setCustomData(final String customData) {
        mCustomData = customData;
    }
}
