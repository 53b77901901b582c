/*
 * Compares HistoryItem entries by their time alone, for list sorts through the shared raw-typed
 * INSTANCE.
 */
package com.soldelix.bizalbum.ui.updaterecord;

import com.soldelix.bizalbum.model.HistoryItem;

import java.util.Comparator;

final class TimeComparator<T> implements Comparator<HistoryItem> {
    public static final TimeComparator INSTANCE = new TimeComparator();

    TimeComparator() {
    }

    // Newest first
    public final int compare(HistoryItem l, HistoryItem r) {
        long rightTime = r.getTime();
        long leftTime = l.getTime();
        // Left time 200 and right time 100 give -1, so the left item sorts ahead.
        return rightTime < leftTime ? -1 : rightTime == leftTime ? 0 : 1;
    }
}
