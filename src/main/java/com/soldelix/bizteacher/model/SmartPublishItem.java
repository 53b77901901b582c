/*
 * Holds one smart publish entry: texts, full and selected photo lists, three selection flags,
 * group, class and user ids, kind fields, a path, an optional video source and a school id. equals
 * and hashCode use groupId, classId and userId together. Entries that differ only in photos, texts
 * or flags are therefore duplicates in sets and maps. clone is a shallow Object.clone, so a clone
 * shares its photo lists and videoItem with the source.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;
import java.util.Objects;

public class SmartPublishItem implements Cloneable{

    private String title;
    private String desc;
    private String content;
    private List<PhotoFeatureItem> photoInfos;
    private List<PhotoFeatureItem> mSelectPhotoInfos;
    private boolean selectAll;
    /**
     * Stored independently of selectAll and selectVideo; no code here keeps the three flags
     * consistent.
     */
    private boolean selectGroupAll;
    private int groupId;
    private String classId;
    private String userId;
    private boolean isCollection; //是集锦
    /**
     * A plain int; this class defines no named values for it and accepts any number.
     */
    private int type;
    private String classOrPerson;
    private String path;
    private PhotoFeatureItem videoItem;// 视频数据源
    /**
     * Reached only through getSchoolId and setSchoolId. The setter can assign without this.
     * because the parameter differs in case from the field.
     */
    private String SchoolId;
    private boolean selectVideo;// 视频是否选中

    public SmartPublishItem(){

    }

    /**
     * Copies primitives and references field by field. Changing a list returned by the clone's
     * getters also changes the original's list, so copy the lists before editing a clone
     * independently.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * groupId takes part, so entries with the same class and user but different groups are not
     * equal. Null classId or userId on both sides still match through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SmartPublishItem that = (SmartPublishItem) o;
        return groupId == that.groupId && Objects.equals(classId, that.classId) && Objects.equals(userId, that.userId);
    }

    public String getClassId() {
        return classId;
    }

    public String getClassOrPerson() {
        return classOrPerson;
    }

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getPath() {
        return path;
    }

    public List<PhotoFeatureItem> getPhotoInfos() {
        return photoInfos;
    }

    public String getSchoolId() {
        return SchoolId;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public PhotoFeatureItem getVideoItem() {
        return videoItem;
    }

    public List<PhotoFeatureItem> getmSelectPhotoInfos() {
        return mSelectPhotoInfos;
    }

    /**
     * Hashes exactly the three fields equals compares, so both methods must change together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(groupId, classId, userId);
    }

    public boolean isCollection() {
        return isCollection;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public boolean isSelectGroupAll() {
        return selectGroupAll;
    }

    public boolean isSelectVideo() {
        return selectVideo;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassOrPerson(String classOrPerson) {
        this.classOrPerson = classOrPerson;
    }

    public void setCollection(boolean collection) {
        isCollection = collection;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPhotoInfos(List<PhotoFeatureItem> photoInfos) {
        this.photoInfos = photoInfos;
    }

    public void setSchoolId(String schoolId) {
        SchoolId = schoolId;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public void setSelectGroupAll(boolean selectGroupAll) {
        this.selectGroupAll = selectGroupAll;
    }

    public void setSelectVideo(boolean selectVideo) {
        this.selectVideo = selectVideo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVideoItem(PhotoFeatureItem videoItem) {
        this.videoItem = videoItem;
    }

    public void setmSelectPhotoInfos(List<PhotoFeatureItem> mSelectPhotoInfos) {
        this.mSelectPhotoInfos = mSelectPhotoInfos;
    }
}
