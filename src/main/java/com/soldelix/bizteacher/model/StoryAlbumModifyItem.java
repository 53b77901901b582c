/*
 * Holds one row of a multi-type list, tagged by type as a header or a photo row, with selection
 * flags, group id, title, description, a count and a photo feature. An adapter built on the
 * MultiItemEntity interface reads getItemType, which returns the stored type, so setType decides
 * which layout the row gets.
 */
package com.soldelix.bizteacher.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

public class StoryAlbumModifyItem implements MultiItemEntity {
    /**
     * Values for type; getItemType hands them to the adapter to choose a row layout. The field
     * starts at 0, which matches neither value until setType is called.
     */
    public static final int HEAD = 1;
    public static final int PHOTO = 2;

    private boolean isSelect;
    /**
     * Stored apart from isSelect, and nothing in this class links the two, so callers must keep
     * them consistent, for example a header's select-all against its photos' selections.
     */
    private boolean isSelectAll;
    private int type;
    private int groupId;
    private String title;
    private String desc;
    private int count;
    private PhotoFeatureItem photoFeatureItem;

    /**
     * Delegates to getType, so a later setType changes the view type the adapter sees on its next
     * bind.
     */
    @Override
    public int getItemType() {
        return getType();
    }

    public int getCount() {
        return count;
    }

    public String getDesc() {
        return desc;
    }

    public int getGroupId() {
        return groupId;
    }

    public PhotoFeatureItem getPhotoFeatureItem() {
        return photoFeatureItem;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setPhotoFeatureItem(PhotoFeatureItem photoFeatureItem) {
        this.photoFeatureItem = photoFeatureItem;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
