/*
 * Orders PhotoGroupItem rows for CancelGroupView through one shared instance, newest create time
 * first.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class PhotoGroupComparator<T> implements Comparator<PhotoGroupItem> {
    public static final PhotoGroupComparator instance = new PhotoGroupComparator<>();

    // 按创建时间倒序；时间相同且照片不同时按命名项倒序
    @Override
    public final int compare(PhotoGroupItem obj1, PhotoGroupItem obj2) {
        Number num = null;
        // With a null argument num stays null and checkNotNull throws, so lists given to this
        // comparator must hold no nulls.
        if (!(obj1 == null || obj2 == null)) {
            if (obj1.getCreateTime() != obj2.getCreateTime()) {
                // Example: times 200 and 100 give Long.compare(100, 200), which is negative, so
                // the 200 row sorts first.
                return Long.compare(obj2.getCreateTime(), obj1.getCreateTime());
            }
            if (!Intrinsics.areEqual(obj1.getPhotoFeatureItem(), obj2.getPhotoFeatureItem())) {
                return obj2.getBatchNameItem().compareTo(obj1.getBatchNameItem());
            }
            num = 0;
        }
        Intrinsics.checkNotNull(num);
        return num.intValue();
    }
}
