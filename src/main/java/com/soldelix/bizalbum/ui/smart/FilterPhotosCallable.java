/*
 * Background work for loadPhotosInRange: it selects photos by list index, keeps their input order
 * and returns a new list of date strings and photos.
 */
package com.soldelix.bizalbum.ui.smart;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Collects the photos whose index lies between start and end (inclusive) and puts a date header
 * before the first photo of each day.
 */
final class FilterPhotosCallable<V> implements Callable<List<? extends Object>> {
    final int end;
    final List items;
    final int start;

    @Override
    public final List<Object> call() {
        List selectedPhotos = new ArrayList();
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Object obj = this.items.get(i);
            // Indices count every entry, headers included. For [header, p1, p2] with start 1 and
            // end 1, only p1 is kept, and strings inside the range are dropped.
            if ((obj instanceof PhotoInfo) && this.start <= i && this.end >= i) {
                selectedPhotos.add(obj);
            }
        }
        ArrayList<Object> result = new ArrayList<>();
        long time = 0;
        for (PhotoInfo photo : (List<PhotoInfo>) selectedPhotos) {
            // time starts at 0, so the first photo gets a header unless it shares a day with time
            // 0. The input is not sorted here, so headers follow the order of the list.
            if (!DateUtils.isSameDay(time, photo.getTime())) {
                result.add(DateUtils.formatChineseDate(photo.getTime()));
                time = photo.getTime();
            }
            result.add(photo);
        }
        return result;
    }

    FilterPhotosCallable(List items, int start, int end) {
        this.items = items;
        this.start = start;
        this.end = end;
    }
}
