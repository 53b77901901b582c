/*
 * Describes one video to publish: its PhotoInfo, owner ids, display names, remark, time and date,
 * its group ids, and a checked flag. Defaults differ by constructor. The no-arg one leaves the
 * names and remark as empty strings and checked as true. The full constructor copies every
 * argument as given, nulls included. Without an equals override, two instances are equal only when
 * they are the same object.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.List;

public class PublishVideoInfo {
    private PhotoInfo photoInfo;
    private String userId;
    /**
     * These empty-string defaults apply only to the no-arg constructor; the full constructor
     * overwrites them with whatever is passed, null included.
     */
    private String nickName = "";
    private String className = "";
    private String schoolName = "";
    private String classId;
    private String childId;
    private String remark = "";
    /**
     * Boxed, so time can be null; unboxing a null getTime result into a long throws
     * NullPointerException.
     */
    private Long time;
    private String date;
    /**
     * A list of group ids, stored and returned by reference; null until set.
     */
    private List<Integer> groupId;

    /**
     * Starts true, so items made with the no-arg constructor begin checked.
     */
    private boolean isChecked = true;

    public PublishVideoInfo() {

    }

    /**
     * Six String parameters sit next to each other (nickName through remark), so passing two of
     * them in swapped order still compiles and silently mislabels the item.
     */
    public PublishVideoInfo(PhotoInfo photoInfo, String userId, String nickName, String className, String schoolName, String classId, String childId, String remark, Long time, String date, List<Integer> groupId,boolean isChecked) {
        this.photoInfo = photoInfo;
        this.userId = userId;
        this.nickName = nickName;
        this.className = className;
        this.schoolName = schoolName;
        this.classId = classId;
        this.childId = childId;
        this.remark = remark;
        this.time = time;
        this.date = date;
        this.groupId = groupId;
        this.isChecked = isChecked;
    }

    public String getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        return date;
    }

    public List<Integer> getGroupId() {
        return groupId;
    }

    public String getNickName() {
        return nickName;
    }

    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    public String getRemark() {
        return remark;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public Long getTime() {
        return time;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGroupId(List<Integer> groupId) {
        this.groupId = groupId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
