/*
 * Orders wait-commit items by ascending tip state, so a lower state sorts first; the single shared
 * INSTANCE is enough because comparing keeps no state.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class TipStateComparator<T> implements Comparator<WaitCommitDataItem> {
    public static final TipStateComparator INSTANCE =  new TipStateComparator();

    @Override
    public final int compare(WaitCommitDataItem one, WaitCommitDataItem two) {
        return Intrinsics.compare(one.getTipState(), two.getTipState());
    }
}
