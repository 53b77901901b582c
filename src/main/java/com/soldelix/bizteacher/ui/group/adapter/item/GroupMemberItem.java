/*
 * Describes one group's member photos with a group id, an index and a photo list. fromGroupInfo
 * copies only the group id from a PersonItem, so index stays 0 and photos stays the empty list
 * created with the object until the setters change them.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberItem {
    private int groupId;
    private int index;//第几个

    private List<PhotoInfo> photos = new ArrayList<>();

    public int getIndex() {
        return index;
    }

    public List<PhotoInfo> getPhotos() {
        return photos;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPhotos(List<PhotoInfo> photos) {
        this.photos = photos;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public static GroupMemberItem fromGroupInfo(PersonItem groupInfo) {
        GroupMemberItem item = new GroupMemberItem();
        item.setGroupId(groupInfo.getGroupId());
        return item;
    }
}
