/*
 * Sorts PhotoInfo by time with the operands swapped: for times 200 and 100, o1 gets -1 and sorts
 * first. Equal times return 0.
 */
package com.soldelix.bizteacher.ui.publish.handle;

import com.soldelix.bizgroup.storage.PhotoInfo;

import java.util.Comparator;

// Orders photos newest first
class PhotoTimeComparator<T> implements Comparator<PhotoInfo> {
    public static final PhotoTimeComparator INSTANCE = new PhotoTimeComparator();

    @Override
    public final int compare(PhotoInfo o1, PhotoInfo o2) {
        long time1 = o2.getTime();
        long time2 = o1.getTime();
        return (time1 < time2 ? -1 : (time1 == time2 ? 0 : 1));
    }
}
