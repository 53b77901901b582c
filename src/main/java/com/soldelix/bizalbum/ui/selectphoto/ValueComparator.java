/*
 * Orders string-to-long map entries by value, largest first: compare returns -1 when the first
 * entry's value is greater, so entries valued 5 and 9 sort as 9, then 5.
 */
package com.soldelix.bizalbum.ui.selectphoto;

import java.util.Comparator;
import java.util.Map;

final class ValueComparator<T> implements Comparator<Map.Entry<String, Long>> {
    public static final ValueComparator INSTANCE = new ValueComparator();

    @Override
    public final int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
        long value2 = o2.getValue();
        long value1 = o1.getValue();
        if (value2 < value1) {
            return -1;
        }
        if (value2 == value1) {
            return 0;
        }
        return 1;
    }
}
