/*
 * Describes one downloadable frame or poster resource that Gson parses from short JSON keys, with
 * TYPE_FRAME and TYPE_POSTER declared as its two kinds. startDownload logs a message, then queues
 * a task that fetches from the url field into the zip file supplied by the Downloadable base
 * class, with this item as the listener.
 */
package com.soldelix.bizgroup.model;

import com.google.gson.annotations.SerializedName;
import com.liulishuo.okdownload.DownloadTask;
import com.winom.olog.Log;
public class PosterFrameItem extends Downloadable {

    private static final String TAG = "PosterFrameItem";
    //边框
    public static final int TYPE_FRAME = 1;
    //海报
    public static final int TYPE_POSTER = 2;

    @SerializedName("id")
    private String id;

    @SerializedName("n")
    private String name;

    /**
     * The download address comes from the JSON key pid, and cover comes from cid below.
     */
    @SerializedName("pid")
    private String url;

    @SerializedName("v")
    private int version;

    @SerializedName("c")
    private int type;

    /**
     * This class has no setter for minSdk, so only Gson fills it here; if the key is missing, it
     * stays 0.
     */
    @SerializedName("asl")
    private int minSdk;

    @SerializedName("f")
    private String font;

    @SerializedName("cid")
    private String cover;

    public PosterFrameItem() {
    }

    public String getCover() {
        return cover;
    }

    public String getFont() {
        return font;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public boolean isVersionSupported(){
        // Returns true whenever minSdk is 10 or less: 10 passes and 11 fails.
        return minSdk<=10;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void startDownload() {
        Log.info(TAG, "[startDownload]");
        // Downloads from url into the base class's zip file. Progress callbacks fire at most every
        // 30 ms, and passIfAlreadyCompleted false forces a fresh download even when the file is
        // already complete.
        DownloadTask.Builder builder = new DownloadTask.Builder(getUrl(), getZipFile());
        builder.setMinIntervalMillisCallbackProcess(30);
        builder.setPassIfAlreadyCompleted(false);
        DownloadTask task = builder.build();
        // The task is stored before enqueue, so the item already holds it when callbacks begin.
        // The processing flag is raised only after the task is queued.
        setDownloadTask(task);
        task.enqueue(this);
        setProcessing(true);
    }

    @Override
    public String toString() {
        // The cover and the zip paths are not included in this text.
        return "PosterFrameItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", version=" + version +
                ", type=" + type +
                ", minSdk=" + minSdk +
                ", font='" + font + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
