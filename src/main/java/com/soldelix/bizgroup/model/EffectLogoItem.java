/*
 * Describes a logo package that Gson fills from the keys url and ver. startDownload fetches it
 * from url into the base class's zip file, with a 30 ms callback interval, a forced re-download
 * and this item as the listener.
 */
package com.soldelix.bizgroup.model;

import com.google.gson.annotations.SerializedName;
import com.liulishuo.okdownload.DownloadTask;

public class EffectLogoItem extends Downloadable {

    private static final String TAG = "EffectLogoItem";


    @SerializedName("url")
    private String url;

    @SerializedName("ver")
    private int version;


    public EffectLogoItem() {
    }

    public String getLogoPath() {
        // Appends /pngv1 to the unzip path. If that path is null, the result is the text
        // "null/pngv1", because string concatenation turns null into "null".
        return getUnZipPath()+"/pngv1";
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void startDownload() {
        DownloadTask.Builder builder = new DownloadTask.Builder(getUrl(), getZipFile());
        builder.setMinIntervalMillisCallbackProcess(30);
        builder.setPassIfAlreadyCompleted(false);
        DownloadTask task = builder.build();
        setDownloadTask(task);
        task.enqueue(this);
        setProcessing(true);
    }
}
