/*
 * A plain mutable holder for the target of a group publish: child and user ids, class id and name,
 * school name, nickname, head image and an int type. Each value is set and read through its own
 * accessor with no checks, and all fields stay null or 0 until set.
 */
package com.soldelix.bizteacher.model;

/**
 * Who a group publish goes to: the group's child (user id), its class and school, cover image and
 * group type, as loaded by GroupPublishPresenter.
 */
public class PublishInfo {
    /**
     * userId has a setter but no getter, so it can be written on this object but not read back
     * through it.
     */
    private String userId;
    private String childId;
    private String classId;
    private String nickName;
    private String className;
    private String schoolName;
    private String headImg;
    private int type;

    public String getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public int getType() {
        return type;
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

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
