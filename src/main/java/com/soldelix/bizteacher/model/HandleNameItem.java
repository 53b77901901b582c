/*
 * Describes a named group entry with school and class data, a cover path, counts, a camera flag
 * and a list of paths. compareTo ranks entries in tiers built from hasCamera, newAddCount and
 * count. setCoverPath stores an empty string in place of null. The class does not override equals
 * or hashCode.
 */
package com.soldelix.bizteacher.model;

import java.util.List;

public class HandleNameItem implements Comparable<HandleNameItem> {
    private String userId;
    private String schoolId;
    private String schoolName;

    private int groupId;

    private String coverPath;
    private String nickName;
    private String className;
    private String classId;
    private int count;
    private boolean hasCamera;
    private int newAddCount;
    /**
     * Elements are typed as Object, so readers must cast them.
     */
    private List<Object> paths;

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public int getCount() {
        return count;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getNewAddCount() {
        return newAddCount;
    }

    public String getNickName() {
        return nickName;
    }

    public List<Object> getPaths() {
        return paths;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isHasCamera() {
        return hasCamera;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCoverPath(String coverPath) {
        // Turns null into an empty string, so getCoverPath returns non-null once this setter has
        // run.
        if (coverPath == null) {
            coverPath = "";
        }
        this.coverPath = coverPath;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setHasCamera(boolean hasCamera) {
        this.hasCamera = hasCamera;
    }

    public void setNewAddCount(int newAddCount) {
        this.newAddCount = newAddCount;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPaths(List<Object> paths) {
        this.paths = paths;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Tiers in order: entries with hasCamera, then those with newAddCount above 0, then those with
     * count above 0, then the rest. Within the camera tier the higher count comes first: this
     * count 3 and other 8 gives Integer.compare(8, 3) = 1, so this goes after. Within the new tier
     * the higher newAddCount comes first, and within the count tier the higher count.
     */
    @Override
    public int compareTo(HandleNameItem self) {
        if (hasCamera) {
            if (self.hasCamera) {
                return Integer.compare(self.getCount(), count);
            }
            return -1;
        }
        if (self.hasCamera) {
            return 1;
        }
        if (newAddCount > 0) {
            if (self.getNewAddCount() > 0) {
                return Integer.compare(self.getNewAddCount(), newAddCount);
            }
            return -1;
        }
        if (self.getNewAddCount() > 0) {
            return 1;
        }
        if (count > 0) {
            if (self.getCount() > 0) {
                return Integer.compare(self.getCount(), count);
            }
            return -1;
        }
        if (self.getCount() > 0) {
            return 1;
        }
        // Both counts are 0 or below here, and the higher one still comes first, so 0 goes before
        // -2.
        return Integer.compare(self.getCount(), count);
    }
}
