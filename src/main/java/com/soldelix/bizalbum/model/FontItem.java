/*
 * Describes a downloadable font package read by Gson from short JSON keys. After unzipping,
 * getAbsolutePath collects the .ttf and .otf files found in unZipPath into innerFontPath.
 * startDownload queues a single-connection okdownload task into the zip file that Downloadable
 * provides.
 */
package com.soldelix.bizalbum.model;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizgroup.model.Downloadable;
import com.liulishuo.okdownload.DownloadTask;

import java.io.File;
import java.util.HashSet;

public final class FontItem extends Downloadable {

    @SerializedName("id")
    private String id;

    @SerializedName("n")
    private String name;

    @SerializedName("p")
    private final String path;
    @SerializedName("s")
    private float size;
    @SerializedName("asl")
    private int minSdk;
    @SerializedName("v")
    private int version;
    /**
     * Has no short key; it is filled by getAbsolutePath or replaced by setInnerFontPath.
     */
    private HashSet<String> innerFontPath;

    public FontItem() {
        this.id = "";
        this.name = "";
        this.path = "";
        this.innerFontPath = new HashSet<>();
    }

    /**
     * With a null unZipPath, the set is returned unchanged; otherwise only the top level of that
     * folder is scanned. Paths are added to the same set, so repeated calls add no duplicates but
     * keep entries from earlier scans. listFiles returns null when the path is not a directory or
     * cannot be read, which also leaves the set as it was.
     */
    public final HashSet<String> getAbsolutePath() {
        if (this.unZipPath == null) {
            return this.innerFontPath;
        }
        File[] fontFiles = new File(this.unZipPath).listFiles(FontFileFilter.INSTANCE);
        if (fontFiles != null) {
            for (File file : fontFiles) {
                this.innerFontPath.add(file.getAbsolutePath());
            }
        }
        return this.innerFontPath;
    }

    public final String getId() {
        return this.id;
    }

    public final HashSet<String> getInnerFontPath() {
        return this.innerFontPath;
    }

    public final int getMinSdk() {
        return this.minSdk;
    }

    public final String getName() {
        return this.name;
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
     * Same threshold as AlbumItem: minSdk of 10 or below, including the default 0, counts as
     * supported.
     */
    public final boolean isVersionSupported() {
        return this.minSdk <= 10;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setInnerFontPath(HashSet<String> innerFontPath) {
        this.innerFontPath = innerFontPath;
    }

    public final void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSize(float size) {
        this.size = size;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void startDownload() {
        DownloadTask.Builder builder = new DownloadTask.Builder(this.path, getZipFile());
        builder.setMinIntervalMillisCallbackProcess(30);
        builder.setPassIfAlreadyCompleted(false);
        // Unlike AlbumItem, this download is limited to one connection.
        builder.setConnectionCount(1);
        DownloadTask task = builder.build();
        setDownloadTask(task);
        task.enqueue(this);
        setProcessing(true);
    }
}
