/*
 * Row model of a group or class cell, sortable both through BaseSortItem, with the name as sort
 * title, and through compareTo. Items come from fromGroupInfo, which copies a PersonItem's fields,
 * or from the class and teacher constructor. That constructor gives group id 0, so hasGroup is
 * false and GroupItemBinder treats the item as a class entry that selects the class on click.
 * GroupItemBinder also writes coverPath back once it finds a latest photo.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

import android.text.TextUtils;

import com.soldelix.tonot.common.model.BaseSortItem;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

public class GroupItem extends BaseSortItem implements Comparable {
    private int groupId;
    private String classId;
    private String userId;
    private String name;
    private String coverPath;
    private int type;
    private int photoCount;
    private int rank;

    public GroupItem() {
    }

    public int getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    /**
     * Arguments that are not GroupItems compare equal. When either id is not positive, the higher
     * id sorts first: ids 0 and 5 give Integer.compare(5, 0) = 1, so the id-0 item goes after.
     * With both ids positive, every type other than 1 counts as the same class. A type 1 item
     * named "A" against a type 2 item returns -1, and two named items of the same class fall to
     * PinyinUtils.compareBySortTitle.
     */
    @Override
    public int compareTo(Object another) {
        if (!(another instanceof GroupItem)) {
            return 0;
        }

        GroupItem item = (GroupItem) another;
        // Without a positive group id on both sides, the higher group id comes first
        if (groupId <= 0 || item.getGroupId() <= 0) {
            return Integer.compare(item.getGroupId(), this.groupId);
        }

        // Type 1 comes first; within a type, items without a name come last
        if (type == 1) {
            if (item.getType() == 1) {
                if (!TextUtils.isEmpty(name)) {
                    if (!TextUtils.isEmpty(item.getName())) {
                        return PinyinUtils.compareBySortTitle(this, item);
                    } else {
                        return -1;
                    }
                } else {
                    return TextUtils.isEmpty(item.getName()) ? 0 : 1;
                }
            } else {
                return -1;
            }
        } else {
            if (item.getType() == 1) {
                return 1;
            }
            if (TextUtils.isEmpty(name)) {
                return TextUtils.isEmpty(item.getName()) ? 0 : 1;
            } else {
                if (TextUtils.isEmpty(item.getName())) {
                    return -1;
                } else {
                    return PinyinUtils.compareBySortTitle(this, item);
                }
            }
        }
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Only 0 means no group. Negative ids such as -1, which GroupItemBinder uses for the
     * latest-photo cover, still count as having a group.
     */
    public boolean hasGroup() {
        return groupId != 0;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassId() {
        return classId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Returns the raw name, which may be null or empty. compareTo checks emptiness before passing
     * pairs to PinyinUtils.
     */
    @Override
    public String getSortTitle() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * rank is not copied and stays 0.
     */
    public static GroupItem fromGroupInfo(PersonItem groupInfo) {
        GroupItem groupItem = new GroupItem();
        groupItem.setGroupId(groupInfo.getGroupId());
        groupItem.setCoverPath(groupInfo.getCoverPath());
        groupItem.setUserId(groupInfo.getUserId());
        groupItem.setClassId(groupInfo.getClassId());
        groupItem.setName(groupInfo.getName());
        groupItem.setPhotoCount(groupInfo.getPhotoCount());
        groupItem.setType(groupInfo.getType());
        return groupItem;
    }

    /**
     * type, photoCount and rank keep their 0 defaults. The cover path is empty rather than null,
     * and the name is the teacher's nickname.
     */
    public GroupItem(EntityInfo classEntityInfo, EntityInfo teacherEntityInfo) {
        this.groupId = 0;
        this.coverPath = "";
        this.userId = teacherEntityInfo.getUid();
        this.classId = classEntityInfo.getUid();
        this.name = teacherEntityInfo.getNickname();
    }

}
