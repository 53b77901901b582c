/*
 * Holds one smart album entry: title, description, content, full and selected photo lists, a
 * select-all flag, group id, effect and owner ids. Identity uses classId and userId only, so
 * entries for the same class and user are equal even with different groupid, photos or effect.
 * clone uses Object.clone, a shallow copy, so a clone shares its lists and EffectItem with the
 * source, and editing a list through one shows in the other.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;
import java.util.Objects;

public class SmartAlbumItem implements Cloneable{

    private String title;
    private String desc;
    private String content;
    private List<PhotoFeatureItem> photoInfos;
    /**
     * Kept apart from photoInfos; nothing in this class ties the selected list to the full one or
     * to selectAll.
     */
    private List<PhotoFeatureItem> mSelectPhotoInfos;
    private boolean selectAll;
    private int groupid;
    private EffectItem effectItem;
    private String classId;
    private String userId;

    public SmartAlbumItem(){

    }

    /**
     * Object.clone succeeds here because the class implements Cloneable. Being protected, it can
     * be called only from this package or from subclasses.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Entries whose classId and userId are both null on each side count as equal, because
     * Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SmartAlbumItem that = (SmartAlbumItem) o;
        return Objects.equals(classId, that.classId) && Objects.equals(userId, that.userId);
    }

    public String getClassId() {
        return classId;
    }

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public EffectItem getEffectItem() {
        return effectItem;
    }

    public int getGroupid() {
        return groupid;
    }

    public List<PhotoFeatureItem> getPhotoInfos() {
        return photoInfos;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public List<PhotoFeatureItem> getmSelectPhotoInfos() {
        return mSelectPhotoInfos;
    }

    /**
     * Uses the same two fields as equals; keep the two methods in step.
     */
    @Override
    public int hashCode() {
        return Objects.hash(classId, userId);
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEffectItem(EffectItem effectItem) {
        this.effectItem = effectItem;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public void setPhotoInfos(List<PhotoFeatureItem> photoInfos) {
        this.photoInfos = photoInfos;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setmSelectPhotoInfos(List<PhotoFeatureItem> mSelectPhotoInfos) {
        this.mSelectPhotoInfos = mSelectPhotoInfos;
    }
}
