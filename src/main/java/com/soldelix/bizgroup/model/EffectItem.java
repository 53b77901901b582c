/*
 * Describes one downloadable effect package that Gson parses from short JSON keys. startDownload
 * fetches the package from the path field into the zip file supplied by the Downloadable base
 * class. The item itself is the listener for the queued task, and its processing flag is raised
 * once the task is queued. It is Parcelable, but a parcel carries only nine of its values; the
 * logo fields are not written, so they are null or 0 in a rebuilt copy.
 */
package com.soldelix.bizgroup.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.liulishuo.okdownload.DownloadTask;

public class EffectItem extends Downloadable implements Parcelable {

    private static final String TAG = "EffectItem";

    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_ALBUM = 3;

    /**
     * Gson fills each field from the key in its annotation. Renaming a Java field is harmless, but
     * changing a key stops that value from being parsed.
     */
    @SerializedName("l")
    private String logo;

    @SerializedName("lt")
    private int logoType;

    @SerializedName("lm")
    private String logoMd5;

    @SerializedName("c")
    private int type;

    @SerializedName("n")
    private String name;

    @SerializedName("cover")
    private String cover;

    @SerializedName("pak")
    private String path;

    @SerializedName("v")
    private int version;

    @SerializedName("asl")
    private int minSdk;

    @SerializedName("u")
    private String uid;


    public EffectItem() {
    }

    public String getCover() {
        return cover;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public int getLogoType() {
        return logoType;
    }

    public int getMinSdk() {
        return minSdk;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Compares minSdk against the fixed limit 10: an item with minSdk 10 is supported and one with
     * 11 is not. An item whose JSON lacks the key keeps minSdk 0 and passes.
     */
    public boolean isVersionSupported(){
        return minSdk<=10;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoMd5(String logoMd5) {
        this.logoMd5 = logoMd5;
    }

    public void setLogoType(int logoType) {
        this.logoType = logoType;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public void startDownload() {
        // The path value is used as the download URL, and the result is written to the zip file
        // that the base class supplies.
        DownloadTask.Builder builder = new DownloadTask.Builder(getPath(), getZipFile());
        // Progress callbacks from the task arrive at most once every 30 milliseconds.
        builder.setMinIntervalMillisCallbackProcess(30);
        // With this set to false, the file is fetched again even if an earlier download already
        // completed it.
        builder.setPassIfAlreadyCompleted(false);
        DownloadTask task = builder.build();
        // The task is stored before it is queued, so this item already holds it when the first
        // callback arrives.
        setDownloadTask(task);
        // This item is passed as the listener, so it receives the task's callbacks.
        task.enqueue(this);
        setProcessing(true);
    }

    @Override
    public String toString() {
        return "EffectItem{" +
                "md5='" + md5 + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", path='" + path + '\'' +
                ", version='" + version+ '\''+
                ", minSdk='" + minSdk+ '\''+
                ", uid='" + uid+ '\''+
                ", zipFile=" + zipFile +
                ", unZipPath='" + unZipPath + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are written in a fixed order, and the Parcel constructor below must read them
        // back in exactly the same order and types, because a parcel holds no field names.
        dest.writeString(this.md5);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.cover);
        dest.writeString(this.path);
        dest.writeInt(this.version);
        dest.writeInt(this.minSdk);
        dest.writeString(this.uid);
        dest.writeString(this.unZipPath);
    }

    protected EffectItem(Parcel in) {
        this.md5 = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.cover = in.readString();
        this.path = in.readString();
        this.version = in.readInt();
        this.minSdk = in.readInt();
        this.uid = in.readString();
        this.unZipPath = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild items from a parcel. newArray only
     * allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<EffectItem> CREATOR = new Parcelable.Creator<EffectItem>() {
        @Override
        public EffectItem createFromParcel(Parcel source) {
            return new EffectItem(source);
        }

        @Override
        public EffectItem[] newArray(int size) {
            return new EffectItem[size];
        }
    };
}
