/*
 * Row model for a multi-type list built on the BaseRecyclerViewAdapter library. getItemType
 * forwards to the type field, and the adapter uses that value to choose a layout. HEAD and PHOTO
 * are the two type values declared here; the title, count, photo and user id are plain settable
 * fields.
 */
package com.soldelix.growalbum.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldelix.bizgroup.storage.PhotoInfo;

public class GalleryAlbumItem implements MultiItemEntity {

    public static final int HEAD = 1;
    public static final int PHOTO = 2;

    private String title;
    private int count;
    private PhotoInfo photoInfo;
    private String userId;

    /**
     * Starts at 0, which matches neither HEAD nor PHOTO, so setType must run before the item
     * reaches an adapter that only knows those two types.
     */
    private int type;

    public int getCount() {
        return count;
    }

    @Override
    public int getItemType() {
        return getType();
    }

    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
