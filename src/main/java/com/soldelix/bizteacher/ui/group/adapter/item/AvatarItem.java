/*
 * Data of one avatar cell: a group id, a cover path, a photo count and a student count.
 * fromGroupInfo copies the group id and cover path from a PersonItem and writes the PersonItem's
 * student count into photoCount. studentCount stays 0 there and changes only through
 * setStudentCount.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class AvatarItem {
    private int groupId;
    private String coverPath;
    private int photoCount;
    private int studentCount;

    public static AvatarItem fromGroupInfo(PersonItem groupInfo) {
        AvatarItem avatarItem = new AvatarItem();
        avatarItem.groupId = groupInfo.getGroupId();
        avatarItem.coverPath = groupInfo.getCoverPath();
        groupInfo.getCreateTime();
        avatarItem.photoCount = groupInfo.getStudentCount();
        avatarItem.photoCount = groupInfo.getStudentCount();
        return avatarItem;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setStudentCount(int studentCount) {
        this.studentCount = studentCount;
    }
}
