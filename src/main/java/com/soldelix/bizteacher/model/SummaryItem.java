/*
 * Plain data holder for one summary entry: child and class ids, display name and avatar, group id,
 * text content, a time and the photo features attached to it. @Keep stops code shrinking from
 * removing or renaming the class and its members, so its field names stay as written.
 */
package com.soldelix.bizteacher.model;

import androidx.annotation.Keep;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

@Keep
public class SummaryItem {
    private String headImg;
    private String childId;
    private String nickName;
    private String classId;
    private int groupId;
    /**
     * Setter and getter pass the same list reference with no copy, so changes made through either
     * side are seen by both; the field is null until set.
     */
    private List<PhotoFeatureItem> photoFeatureItems;
    private String content;
    /**
     * Defaults to 0 until setTime is called.
     */
    private long time;

    public String getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
    }

    public String getContent() {
        return content;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getNickName() {
        return nickName;
    }

    public List<PhotoFeatureItem> getPhotoFeatureItems() {
        return photoFeatureItems;
    }

    public long getTime() {
        return time;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhotoFeatureItems(List<PhotoFeatureItem> photoFeatureItems) {
        this.photoFeatureItems = photoFeatureItems;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
