/*
 * Comparator that filterPhotos passes to sortWith before it adds date headers; its one shared
 * instance holds no state.
 */
package com.soldelix.bizalbum.ui.smart;

import com.soldelix.bizgroup.storage.PhotoInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/**
 * Orders photos newest first.
 */
final class PhotoTimeDescComparator<T> implements Comparator<PhotoInfo> {
    public static final PhotoTimeDescComparator instance = new PhotoTimeDescComparator();

    @Override
    public final int compare(PhotoInfo o1, PhotoInfo o2) {
        Intrinsics.checkNotNullExpressionValue(o2, "o2");
        long time1 = o2.getTime();
        Intrinsics.checkNotNullExpressionValue(o1, "o1");
        long time2 = o1.getTime();
        // Reversed by comparing o2 with o1: o1 at 50 and o2 at 80 gives 1, so the older o1 sorts
        // after o2.
        return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;
    }
}
