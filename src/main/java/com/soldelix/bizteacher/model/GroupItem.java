/*
 * Models a sortable group entry that is either a class group (type 1) or another group keyed by
 * nickname, with ids, cover data, a list of feature photos and a count. It extends BaseSortItem
 * and supplies getSortTitle, and compareTo hands both items to PinyinUtils.compareBySortTitle when
 * their names decide the order. The copy constructor gives the copy its own features list but
 * shares the PhotoInfo elements.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.model.BaseSortItem;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupItem extends BaseSortItem implements Comparable {
    private int groupId;
    private String userId;
    private String classId;
    private String coverPath;
    private String coverMd5;
    private String nickName;
    private String className;
    private String schoolName;
    private int type;
    private int stGroupId;
    /**
     * Starts as an empty list so that compareTo can call size() and isEmpty() on a new item;
     * setFeatures replaces the reference with whatever is passed.
     */
    private List<PhotoInfo> features = new ArrayList<>();
    private int count;
    private boolean isForceRefresh;

    public GroupItem() {
    }

    /**
     * First tier: if either groupId is zero or negative, order by groupId descending; this=0 and
     * other=7 gives Integer.compare(7, 0) = 1, so this sorts after. Next, type 1 items come before
     * all others, and among them the ones with a className come first.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof GroupItem) {
            GroupItem groupItem = (GroupItem) o;
            if (groupId <= 0 || groupItem.getGroupId() <= 0) {
                return Integer.compare(groupItem.getGroupId(), groupId);
            }
            if (type == 1) {
                if (groupItem.getType() == 1) {
                    if (!TextUtils.isEmpty(className)) {
                        if (!TextUtils.isEmpty(groupItem.getClassName())) {
                            return PinyinUtils.compareBySortTitle(this, groupItem);
                        }
                        return -1;
                    } else {
                        return TextUtils.isEmpty(groupItem.getClassName()) ? 0 : 1;
                    }
                } else {
                    return -1;
                }
            } else if (groupItem.getType() == 1) {
                return 1;
            } else {
                // For other groups, named ones come first, and two named ones go to PinyinUtils.
                // Two unnamed ones with no features order by count descending: other 9 minus this
                // 4 gives 5, so this goes after. Otherwise the one with more features comes first.
                if (TextUtils.isEmpty(nickName)) {
                    if (TextUtils.isEmpty(groupItem.nickName)) {
                        if (groupItem.features.isEmpty() && features.isEmpty()) {
                            return groupItem.count - count;
                        }
                        return Integer.compare(groupItem.features.size(), features.size());
                    }
                    return 1;
                } else if (TextUtils.isEmpty(groupItem.nickName)) {
                    return -1;
                }
                return PinyinUtils.compareBySortTitle(this, groupItem);
            }
        }
        // Any argument that is not a GroupItem compares as equal.
        return 0;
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

    public String getCoverMd5() {
        return coverMd5;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public List<PhotoInfo> getFeatures() {
        return this.features;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getSchoolName() {
        return this.schoolName;
    }

    @Override
    public String getSortTitle() {
        // Type 1 items are titled by class name, all others by nickname.
        return type == 1 ? className : nickName;
    }

    public int getStGroupId() {
        return stGroupId;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isForceRefresh() {
        return isForceRefresh;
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

    public void setCoverMd5(String coverMd5) {
        this.coverMd5 = coverMd5;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setFeatures(List<PhotoInfo> features) {
        this.features = features;
    }

    public void setForceRefresh(boolean forceRefresh) {
        isForceRefresh = forceRefresh;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setStGroupId(int stGroupId) {
        this.stGroupId = stGroupId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Copies each field declared in this class. features gets a new ArrayList, so adding to or
     * removing from one item's list leaves the other's unchanged, though the PhotoInfo objects
     * themselves are shared.
     */
    public GroupItem(GroupItem item) {
        this.groupId = item.getGroupId();
        this.features = new ArrayList<>(item.features);
        this.coverPath = item.coverPath;
        this.userId = item.userId;
        this.classId = item.classId;
        this.nickName = item.nickName;
        this.className = item.className;
        this.schoolName = item.schoolName;
        this.coverMd5 = item.coverMd5;
        this.count = item.count;
        this.type = item.type;
        this.stGroupId = item.stGroupId;
        this.isForceRefresh = item.isForceRefresh;
    }
}
