/*
 * Plain holder for one report row: an avatar, a name and three counters for uploads, waiting
 * uploads and parents, all set and read through accessors. It overrides neither equals nor
 * hashCode, so two rows match only when they are the same object.
 */
package com.soldelix.bizteacher.model;

public class DataReportItem {

    private String avatar;
    private String name;
    private int uploadCount;
    private int waitUploadCount;
    private int parentCount;

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public int getParentCount() {
        return parentCount;
    }

    public int getUploadCount() {
        return uploadCount;
    }

    public int getWaitUploadCount() {
        return waitUploadCount;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentCount(int parentCount) {
        this.parentCount = parentCount;
    }

    public void setUploadCount(int uploadCount) {
        this.uploadCount = uploadCount;
    }

    public void setWaitUploadCount(int waitUploadCount) {
        this.waitUploadCount = waitUploadCount;
    }
}
