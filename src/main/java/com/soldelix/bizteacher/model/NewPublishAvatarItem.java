/*
 * A sortable avatar entry for a publish list that stands for either a whole class or a single
 * person, depending on isClass. getSortTitle hands the class name or the person name to the base
 * sort item, and PinyinUtils compares those titles. Equality and hashing use groupId alone.
 * compareTo puts class entries before person entries and named entries before unnamed ones.
 * Between named entries of the same kind it uses pinyin order.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import com.soldelix.tonot.common.model.BaseSortItem;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import java.util.Objects;

public class NewPublishAvatarItem extends BaseSortItem implements Comparable<NewPublishAvatarItem> {

    /**
     * Named values for the state field; setState accepts any int and nothing here checks it
     * against these constants.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_PUBLISH_IN = 2;
    public static final int TYPE_ERROR = 3;

    private boolean isClass;
    private String className;
    private String classId;
    private String userId;
    private String path;
    private int groupId;
    private int count;
    private String name;
    private String schoolName;
    private String schoolId;
    private int state;

    public NewPublishAvatarItem() {
    }

    /**
     * Only groupId decides equality, so a class entry and a person entry with the same groupId are
     * equal. Unset items all share groupId 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewPublishAvatarItem that = (NewPublishAvatarItem) o;
        return groupId == that.groupId;
    }

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public int getCount() {
        return count;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    /**
     * Returns className for class entries and name for person entries; this is the title that
     * PinyinUtils.compareBySortTitle works on, so flipping isClass changes an item's sort
     * position.
     */
    @Override
    public String getSortTitle() {
        return isClass ? className : name;
    }

    public int getState() {
        return state;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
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

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Order of the checks: kind first (class before person), then empty against non-empty name,
     * then pinyin of the sort title. For example, a person named "Li" against a class named "Sun"
     * returns 1, because kind wins before names are looked at.
     */
    @Override
    public int compareTo(NewPublishAvatarItem another) {
        if (this.isClass()) {
            if (another.isClass()) {
                // A class item with an empty name goes after the other, and two class items with
                // empty names are equal in order.
                if (TextUtils.isEmpty(className)) {
                    return TextUtils.isEmpty(another.getClassName()) ? 0 : 1;
                } else {
                    if (TextUtils.isEmpty(another.getClassName())) {
                        return -1;
                    } else {
                        return PinyinUtils.compareBySortTitle(this, another);
                    }
                }
            } else {
                // A class entry always precedes a person entry.
                return -1;
            }
        } else {
            if (another.isClass()) {
                return 1;
            } else {
                // Among person entries, an empty name sorts after a non-empty one. Two unnamed
                // persons sort by count descending: counts 5 against 2 give Integer.compare(2, 5)
                // = -1, so 5 comes first.
                if (TextUtils.isEmpty(name)) {
                    if (TextUtils.isEmpty(another.name)) {
                        return Integer.compare(another.count, count);
                    }
                    return 1;
                } else {
                    if (TextUtils.isEmpty(another.name)) {
                        return -1;
                    } else {
                        // Both persons are named, so compareBySortTitle compares their names in
                        // pinyin order.
                        return PinyinUtils.compareBySortTitle(this, another);
                    }
                }
            }
        }
    }
}
