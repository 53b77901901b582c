/*
 * Sorts kotlin Pair values by their first component read as a float, highest first, because
 * Float.compare gets the arguments swapped. autoApplyPhotos uses the shared INSTANCE to rank
 * photos by score.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import kotlin.Pair;

import java.util.Comparator;

final class ScoreComparator<T> implements Comparator {
    public static final ScoreComparator INSTANCE = new ScoreComparator();

    @Override
    public final int compare(Object t1, Object t2) {
        Pair pair = (Pair) t1;
        Pair pair2 = (Pair) t2;
        return Float.compare(((Number) pair2.getFirst()).floatValue(), ((Number) pair.getFirst()).floatValue());
    }
}
