/*
 * Orders photos by ascending getTime, returning -1, 0 or 1 from explicit comparisons; loadPhotos
 * sorts with INSTANCE, so the oldest photo comes first.
 */
package com.soldelix.growalbum.ui.special;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.Comparator;

/**
 * 按拍摄时间升序排列
 */
final class StartTimeComparator<T> implements Comparator<PhotoInfo> {
    public static final StartTimeComparator INSTANCE = new StartTimeComparator();

    @Override
    public final int compare(PhotoInfo o1, PhotoInfo o2) {
        long one = o1.getTime();
        long two = o2.getTime();
        int i = -1;
        if (one >= two) {
            i = one == two ? 0 : 1;
        }
        return i;
    }
}
