/*
 * An immutable row value pairing one photo with one naming item and the create time recorded for
 * that child. CancelGroupView.sortPhotos builds these rows and PhotoGroupComparator orders them.
 * Equality and hashing cover all three fields, so rows are equal only when photo, naming item and
 * time all match.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.BatchNameItem;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhotoGroupItem {
    @NotNull
    private final BatchNameItem batchNameItem;
    private final long createTime;
    @NotNull
    private final PhotoFeatureItem photoFeatureItem;

    public PhotoGroupItem(@NotNull PhotoFeatureItem photoFeatureItem, @NotNull BatchNameItem batchNameItem, long createTime) {
        this.photoFeatureItem = photoFeatureItem;
        this.batchNameItem = batchNameItem;
        this.createTime = createTime;
    }

    @NotNull
    public final BatchNameItem getBatchNameItem() {
        return this.batchNameItem;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    @NotNull
    public final PhotoFeatureItem getPhotoFeatureItem() {
        return this.photoFeatureItem;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this != obj) {
            if (obj instanceof PhotoGroupItem) {
                PhotoGroupItem photoGroupItem = (PhotoGroupItem) obj;
                // Intrinsics.areEqual is a null-tolerant equals, so equality of each half is
                // decided by PhotoFeatureItem and BatchNameItem's own equals.
                if (Intrinsics.areEqual(this.photoFeatureItem, photoGroupItem.photoFeatureItem) && Intrinsics.areEqual(this.batchNameItem, photoGroupItem.batchNameItem)) {
                    if (this.createTime == photoGroupItem.createTime) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        PhotoFeatureItem photoFeatureItem = this.photoFeatureItem;
        int i = 0;
        int hashCode = (photoFeatureItem != null ? photoFeatureItem.hashCode() : 0) * 31;
        BatchNameItem batchNameItem = this.batchNameItem;
        if (batchNameItem != null) {
            i = batchNameItem.hashCode();
        }
        // With field hashes p and b and time t, the result is (p*31 + b)*31 + Long.hashCode(t).
        // For example, p=1, b=2 and t=3 give (31+2)*31+3 = 1026.
        return ((hashCode + i) * 31) + Long.hashCode(this.createTime);
    }

    @NotNull
    @Override
    public String toString() {
        return "PhotoGroupItem(photoFeatureItem=" + this.photoFeatureItem + ", batchNameItem=" + this.batchNameItem + ", createTime=" + this.createTime + ")";
    }
}
