/*
 * Orders PhotoInfo newest first; NewPublishPresenter uses it to sort a group's photos before
 * splitting them by day.
 */
package com.soldelix.bizteacher.ui.publish.newpublish;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils;

import java.util.Comparator;

final class PhotoTimeComparator<T> implements Comparator<PhotoInfo> {
    PhotoTimeComparator() {
    }

    public static final PhotoTimeComparator INSTANCE = new PhotoTimeComparator();

    @Override
    public final int compare( PhotoInfo o1,  PhotoInfo o2) {
        long nextTime = o2.getTime();
        long lastTime = o1.getTime();
        // On the same day, the later time comes first: o1 at 10:00 and o2 at 09:00 returns -1. On
        // different days, the photo with the larger getToDay number comes first.
        return DateUtils.isSameDay(lastTime, nextTime)
                ? nextTime < lastTime ? -1 : (nextTime == lastTime ? 0 : 1)
                : (Long.parseLong(DateUtils.getToDay(nextTime)) > Long.parseLong(DateUtils.getToDay(lastTime))
                        ? 1 : -1);
    }
}
