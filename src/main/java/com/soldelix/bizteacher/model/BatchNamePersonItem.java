/*
 * Describes a person entry tied to a numeric group, with school, class and display names plus a
 * pinyin sort key. equals and hashCode both use groupId alone, so entries with the same group id
 * are treated as one in sets and list lookups even if their user or names differ. compareTo puts
 * entries whose firstLetter is "#" after all others and orders the rest by pinyin ignoring case.
 */
package com.soldelix.bizteacher.model;

import java.util.Objects;

public class BatchNamePersonItem implements Comparable<BatchNamePersonItem> {

    private String userId;
    private String schoolName;
    private int groupId;
    private String coverPath;
    private String nickName;
    private String className;
    private String pinyin;
    private String firstLetter;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BatchNamePersonItem that = (BatchNamePersonItem) o;
        return groupId == that.groupId;
    }

    public String getClassName() {
        return className;
    }

    public String getCoverPath() {
        return coverPath;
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

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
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


    /**
     * There is no class-group tier here. Example: "#" against "M" gives 1 and "M" against "#"
     * gives -1; two "#" entries, or two non-"#" entries, fall through to pinyin, which must be
     * non-null at that point.
     */
    @Override
    public int compareTo(BatchNamePersonItem self) {
        if ("#".equals(firstLetter) && !"#".equals(self.getFirstLetter())) {
            return 1;
        }
        if (!"#".equals(firstLetter) && "#".equals(self.getFirstLetter())) {
            return -1;
        }
        return pinyin.compareToIgnoreCase(self.getPinyin());
    }
}
