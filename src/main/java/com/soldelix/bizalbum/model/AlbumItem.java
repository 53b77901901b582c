/*
 * Describes a downloadable album package read by Gson from short JSON keys, with a comma-separated
 * font list and a minimum-level check against 10. startDownload queues an okdownload task from
 * path into the zip file that Downloadable provides, passing this item as the listener.
 */
package com.soldelix.bizalbum.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizgroup.model.Downloadable;
import com.liulishuo.okdownload.DownloadTask;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.util.HashSet;

public final class AlbumItem extends Downloadable {

    private static final String TAG = "AlbumItem";
    public static final Companion Companion = new Companion(null);

    /**
     * Gson uses the no-argument constructor when one exists, so keys absent from the JSON leave ""
     * for strings and 0 for numbers.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("n")
    private final String name;
    @SerializedName("p")
    private final String path;
    @SerializedName("s")
    private float size;
    /**
     * Compared against 10 by isVersionSupported.
     */
    @SerializedName("asl")
    private int minSdk;
    @SerializedName("v")
    private int version;
    @SerializedName("pid")
    private String pId;
    @SerializedName("f")
    private final String fonts;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The name, path and fonts fields are final, but Gson assigns them by reflection, overwriting
     * these defaults when the keys are present.
     */
    public AlbumItem() {
        this.id = "";
        this.name = "";
        this.path = "";
        this.fonts = "";
        this.pId = "";
    }

    /**
     * Builds a new set on each call by splitting on commas without trimming: "a,b,a" gives {a, b},
     * "a,,b" also yields an empty string, and null or "" gives an empty set.
     */
    public final HashSet<String> getFontSet() {
        HashSet<String> fontSet = new HashSet<>();
        if (!TextUtils.isEmpty(this.fonts)) {
            for (String font : StringsKt.split(this.fonts, new String[]{","}, false, 0)) {
                fontSet.add(font);
            }
        }
        return fontSet;
    }

    public final String getFonts() {
        return this.fonts;
    }

    public final String getId() {
        return this.id;
    }

    public final int getMinSdk() {
        return this.minSdk;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPId() {
        return this.pId;
    }

    public final String getPath() {
        return this.path;
    }

    public final float getSize() {
        return this.size;
    }

    public final int getVersion() {
        return this.version;
    }

    /**
     * True for any minSdk up to and including 10, so the default 0 counts as supported.
     */
    public final boolean isVersionSupported() {
        return this.minSdk <= 10;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public final void setPId(String pId) {
        this.pId = pId;
    }

    public final void setSize(float size) {
        this.size = size;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void startDownload() {
        // Downloads from path into getZipFile(), with progress callbacks at most every 30 ms;
        // passIfAlreadyCompleted false means an earlier finished download is fetched again rather
        // than reported done at once.
        DownloadTask.Builder builder = new DownloadTask.Builder(this.path, getZipFile());
        builder.setMinIntervalMillisCallbackProcess(30);
        builder.setPassIfAlreadyCompleted(false);
        DownloadTask task = builder.build();
        // The task is stored on the item before it is queued, and the processing flag is set only
        // after enqueue returns.
        setDownloadTask(task);
        task.enqueue(this);
        setProcessing(true);
    }
}
