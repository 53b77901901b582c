/*
 * Holds the naming data for one child (index letter, pinyin, group, class, path, nickname and
 * school) and orders items for an alphabetic list. Identity rests on childId alone, so two items
 * with the same childId count as duplicates in sets and maps even when every other field differs.
 * Sorting puts "#" entries last and orders everything else by pinyin.
 */
package com.soldelix.bizteacher.model;

import androidx.annotation.NonNull;

import java.util.Objects;

public class HandleSetNameItem implements Comparable<HandleSetNameItem> {
    private String firstLetter;
    private String pinyin;
    private int groupId;
    private String classId;
    private String path;
    private String childId;
    private String nickName;
    private String schoolId;

    public HandleSetNameItem() {
    }

    /**
     * Compares childId only; two items whose childId are both null are equal, because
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
        HandleSetNameItem that = (HandleSetNameItem) o;
        return Objects.equals(childId, that.childId);
    }

    public String getChildId() {
        return childId;
    }

    public String getClassId() {
        return classId;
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

    public String getPath() {
        return path;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getSchoolId() {
        return schoolId;
    }

    /**
     * Hashes the single field that equals uses, which keeps the equals/hashCode contract; change
     * both together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(childId);
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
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

    public void setPath(String path) {
        this.path = path;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * Items with first letter "#" go after all others: "#" against "B" returns 1, so the "#" item
     * follows. When both or neither are "#", pinyin decides, ignoring case: "anna" sorts before
     * "Bob". The receiver's pinyin must be non-null or compareToIgnoreCase throws
     * NullPointerException.
     */
    @Override
    public int compareTo(@NonNull HandleSetNameItem another) {
        //按照firstletter 进行排序
        if ("#".equals(this.firstLetter) && !"#".equals(another.firstLetter)) {
            return 1;
        } else if (!"#".equals(this.firstLetter) && "#".equals(another.firstLetter)) {
            return -1;
        } else {
            int result = this.pinyin.compareToIgnoreCase(another.pinyin);
            return result;
        }

    }
}
