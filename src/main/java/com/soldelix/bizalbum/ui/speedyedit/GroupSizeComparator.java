/*
 * Orders map entries whose values are HashSet<Integer> by set size, largest first, because compare
 * reads the second entry's size before the first's.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

public final class GroupSizeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T t1, T t2) {
        return ComparisonsKt.compareValues(((HashSet<Integer>) ((Map.Entry) t2).getValue()).size(), ((HashSet<Integer>) ((Map.Entry) t1).getValue()).size());
    }
}
