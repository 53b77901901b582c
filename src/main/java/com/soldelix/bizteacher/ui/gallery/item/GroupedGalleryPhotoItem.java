/*
 * Pairs one gallery photo with a single group relation, copying the relation's score, publish and
 * retain flags and face data, so a photo related to several groups yields one item per group.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import android.graphics.Rect;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.GroupRelationState;

public class GroupedGalleryPhotoItem {
    public GalleryPhotoItem galleryPhoto;
    public int groupId;
    public int score;
    public boolean selected;
    public int published;
    public int retain;
    public float happyScore;
    public float yaw;
    public float pitch;
    public String groupName;
    public Rect faceRect;
    public boolean autoFilled;
    public boolean hidden;

    /**
     * With no relation, the item belongs to group 0 with zero scores, no face rect, no auto-fill
     * flag, and yaw and pitch of 100.
     */
    public GroupedGalleryPhotoItem(GalleryPhotoItem galleryPhoto, GroupRelationState relationState) {
        this.galleryPhoto = galleryPhoto;
        score = relationState == null ? 0 : relationState.score;
        groupId = relationState == null ? 0 : relationState.groupId;
        published = relationState == null ? 0 : relationState.isPublished;
        retain = relationState == null ? 0 : relationState.retain;
        happyScore = relationState == null ? 0 : relationState.happyScore;
        yaw = relationState == null ? 100.f : relationState.yaw;
        pitch = relationState == null ? 100.f : relationState.pitch;
        faceRect = relationState == null ? null : relationState.faceRect;
        autoFilled = relationState != null && relationState.autoFilled;
    }

    /**
     * Equality needs the same photo object, group id and score. Published, retain and selection
     * are ignored, so contains() during list merging matches items built for the same relation.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupedGalleryPhotoItem)) {
            return false;
        }
        GroupedGalleryPhotoItem another = (GroupedGalleryPhotoItem) o;
        return galleryPhoto == another.galleryPhoto &&
                groupId == another.groupId && score == another.score;
    }

    /**
     * Hashes the path plus group id, else the md5 plus group id, else group id plus score. Equal
     * items share a photo object, group id and score, so they always take the same branch and hash
     * alike.
     */
    @Override
    public int hashCode() {
        if (!TextUtils.isEmpty(galleryPhoto.path)) {
            return galleryPhoto.path.hashCode() + groupId;
        } else if (galleryPhoto.photoInfo == null ||
                TextUtils.isEmpty(galleryPhoto.photoInfo.getMd5())) {
            return groupId + score;
        }
        return galleryPhoto.photoInfo.getMd5().hashCode() + groupId;
    }

    @Override
    public String toString() {
        return "GroupedGalleryPhotoItem{" +
                "galleryPhoto=" + galleryPhoto +
                ", groupId=" + groupId +
                '}';
    }
}
