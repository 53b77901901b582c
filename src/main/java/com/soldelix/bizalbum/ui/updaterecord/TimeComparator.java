package com.soldelix.bizalbum.ui.updaterecord;

import com.soldelix.bizalbum.model.HistoryItem;

import java.util.Comparator;

final class TimeComparator<T> implements Comparator<HistoryItem> {
    public static final TimeComparator INSTANCE = new TimeComparator();

    TimeComparator() {
    }

    // Newest first
    public final int compare(HistoryItem l, HistoryItem r) {
        // Compares instead of subtracting, so large time gaps cannot overflow the int result.
        long r2 = r.getTime();
        long l2 = l.getTime();
        return r2 < l2 ? -1 : r2 == l2 ? 0 : 1;
    }
}
