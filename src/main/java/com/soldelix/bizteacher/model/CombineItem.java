/*
 * Represents a group entry shown either in a combine list or in an ordinary alphabetical list,
 * carrying group, user, school and class data, a cover, a creation time and a count of items
 * waiting to publish. equals, hashCode and toString all rely on groupId, so entries with the same
 * group id match and print alike. compareTo picks its rules from this item's combine flag; the
 * other item's flag is not read.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import java.util.Objects;

public class CombineItem implements Comparable<CombineItem>{

    private int groupId;

    private String userId;

    private String schoolName;

    private String className;

    private String classId;

    private String nickName;

    private String pinyin;

    private String firstLetter;

    /**
     * Selects which ordering compareTo applies.
     */
    private boolean combine;


    private String coverPath;

    private long createTime;

    private int waitPublishCount;


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CombineItem that = (CombineItem) o;
        return groupId == that.groupId;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getUserId() {
        return userId;
    }

    public int getWaitPublishCount() {
        return waitPublishCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    public boolean isCombine() {
        return combine;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setCombine(boolean combine) {
        this.combine = combine;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWaitPublishCount(int waitPublishCount) {
        this.waitPublishCount = waitPublishCount;
    }

    @Override
    public String toString() {
        return "CombineItem{" +
                "groupId=" + groupId +
                '}';
    }

    @Override
    public int compareTo(CombineItem self) {
        // In combine mode, entries with a pinyin come before those without. For two entries with
        // no pinyin, the higher waitPublishCount comes first: this=5 and other=2 gives
        // Integer.compare(2, 5) = -1, so this sorts ahead. Two entries with pinyin compare it
        // ignoring case.
        if (isCombine()) {
            if (TextUtils.isEmpty(pinyin)) {
                if (TextUtils.isEmpty(self.getPinyin())) {
                    return Integer.compare(self.getWaitPublishCount(), waitPublishCount);
                } else {
                    return 1;
                }
            } else {
                if (TextUtils.isEmpty(self.getPinyin())) {
                    return -1;
                } else {
                    return pinyin.compareToIgnoreCase(self.getPinyin());
                }
            }

        } else {
            // Outside combine mode, "#" entries go last and the rest sort by pinyin ignoring case;
            // pinyin is dereferenced here without an empty check, so it must be set.
            if ("#".equals(firstLetter) && !"#".equals(self.getFirstLetter())) {
                return 1;
            }
            if (!"#".equals(firstLetter) && "#".equals(self.getFirstLetter())) {
                return -1;
            }
            return pinyin.compareToIgnoreCase(self.getPinyin());
        }
    }
}
