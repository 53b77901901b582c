/*
 * Holds the data for one row of a multi-type list: a photo, a detected face, a relation id, a
 * group id, related photos, tags and a publish type. The view type the adapter uses comes from the
 * photo's own type. bindFeature fills most of these fields in one step, and the setters fill or
 * override the rest.
 */
package com.soldelix.bizgroup.widget;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.sensetime.faceapi.model.FaceInfo;

import java.util.List;

public class SingleImageItem implements MultiItemEntity {
    private PhotoInfo photoInfo;
    private FaceInfo faceInfo;
    private long relationId;
    private int groupId;
    private List<GroupRelationInfo> photos;
    private List<String> tags;
    private int publishType;

    /**
     * Copies the photo, face, relation id and publish type from the feature item. It leaves
     * groupId, photos and tags unchanged, so those keep whatever earlier setter calls stored.
     */
    public void bindFeature(PhotoFeatureItem item) {
        photoInfo = item.getPhotoInfo();
        faceInfo = item.getFaceInfo();
        item.getFaceIndex();
        relationId = item.getRelationId();
        publishType = item.getPublishType();
    }

    public List<String> getTags() {
        return tags;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public int getGroupId() {
        return groupId;
    }

    public List<GroupRelationInfo> getPhotos() {
        return photos;
    }

    public PhotoInfo getPhotoInfo() {
        return photoInfo;
    }

    public int getPublishType() {
        return publishType;
    }

    @Override
    public int getItemType() {
        // An item with no photo reports view type 0. Any other item reports photoInfo.getType().
        return photoInfo == null ? 0 : photoInfo.getType();
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setPhotos(List<GroupRelationInfo> photos) {
        this.photos = photos;
    }

    public void setPhotoInfo(PhotoInfo photoInfo) {
        this.photoInfo = photoInfo;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    @Override
    public String toString() {
        // Includes only photoInfo, relationId and groupId, with relationId starting on a new line.
        return "SingleImageItem{" +
                ", photoInfo=" + photoInfo +
                "\n, relationId=" + relationId +
                ", groupId=" + groupId +
                '}';
    }
}
