/*
 * Holds one upload memory entry: titles, urls, timestamps, counters, a photo list and a local
 * path. It implements Parcelable so it can be carried through an Android Parcel. The setters and
 * getters only store and return fields. writeToParcel and the Parcel constructor hold the only
 * logic, and they must handle the same eighteen fields in the same order with matching types.
 */
package com.soldelix.bizteacher.ui.upload.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public class UploadMemoryItem implements Parcelable {
    private long createTime;
    private int uploadType;
    private String title;
    private String memoryName;
    private String thumbUrl;
    private String remark;
    private String shareUrl;
    private String coverUrl;
    private long updateTime;
    private int itemType;
    /**
     * Stored by reference: setPhotoList keeps the caller's list and getPhotoList hands back that
     * same object, so edits made through either side show up in this item.
     */
    private List<PhotoInfo> photoList;
    /**
     * photoCount and uploadedCount are plain counters set from outside; nothing here derives them
     * from photoList's size.
     */
    private int photoCount;
    private int uploadedCount;
    private String groupName;
    private String subtitle;
    private int sortOrder;
    private int retryCount;
    private String localPath;

    /**
     * Leaves every field at its Java default, zero for numbers and null for strings and the photo
     * list, and writeToParcel accepts all of these.
     */
    public UploadMemoryItem() {
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhotoList(List<PhotoInfo> photoList) {
        this.photoList = photoList;
    }

    public void setUploadedCount(int uploadedCount) {
        this.uploadedCount = uploadedCount;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setMemoryName(String memoryName) {
        this.memoryName = memoryName;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getTitle() {
        return title;
    }

    public List<PhotoInfo> getPhotoList() {
        return photoList;
    }

    public int getUploadedCount() {
        return uploadedCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMemoryName() {
        return memoryName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getUploadType() {
        return uploadType;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.createTime);
        dest.writeInt(this.uploadType);
        dest.writeString(this.title);
        dest.writeString(this.memoryName);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.remark);
        dest.writeString(this.shareUrl);
        dest.writeString(this.coverUrl);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.itemType);
        // A null list is written as a count of -1, which createTypedArrayList turns back into null
        // rather than an empty list; each element is written by PhotoInfo's own writeToParcel.
        dest.writeTypedList(this.photoList);
        dest.writeInt(this.photoCount);
        dest.writeInt(this.uploadedCount);
        dest.writeString(this.groupName);
        dest.writeString(this.subtitle);
        dest.writeInt(this.sortOrder);
        dest.writeInt(this.retryCount);
        dest.writeString(this.localPath);
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * Reached through CREATOR when Android rebuilds the object from a Parcel; each read must match
     * the type and position of the write it pairs with.
     */
    protected UploadMemoryItem(Parcel in) {
        this.createTime = in.readLong();
        this.uploadType = in.readInt();
        this.title = in.readString();
        this.memoryName = in.readString();
        this.thumbUrl = in.readString();
        this.remark = in.readString();
        this.shareUrl = in.readString();
        this.coverUrl = in.readString();
        this.updateTime = in.readLong();
        this.itemType = in.readInt();
        // PhotoInfo.CREATOR rebuilds each element into a new ArrayList, not the list the sender
        // held.
        this.photoList = in.createTypedArrayList(PhotoInfo.CREATOR);
        this.photoCount = in.readInt();
        this.uploadedCount = in.readInt();
        this.groupName = in.readString();
        this.subtitle = in.readString();
        this.sortOrder = in.readInt();
        this.retryCount = in.readInt();
        this.localPath = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR to unparcel the class; newArray supports
     * reading arrays of this type.
     */
    public static final Parcelable.Creator<UploadMemoryItem> CREATOR = new Parcelable.Creator<UploadMemoryItem>() {
        @Override
        public UploadMemoryItem createFromParcel(Parcel source) {
            return new UploadMemoryItem(source);
        }

        @Override
        public UploadMemoryItem[] newArray(int size) {
            return new UploadMemoryItem[size];
        }
    };
}
