/*
 * Orders items by ascending tip state, so items with tip state 0 sort before those with 1; a
 * single shared INSTANCE is used when grouping wait items.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import com.soldelix.bizalbum.model.WaitCommitDataItem;

import java.util.Comparator;

final class TipStateComparator implements Comparator<WaitCommitDataItem> {
    public static final TipStateComparator INSTANCE = new TipStateComparator();

    TipStateComparator() {
    }

    @Override
    public final int compare(WaitCommitDataItem item1, WaitCommitDataItem it2) {
        return Integer.compare(item1.getTipState(), it2.getTipState());
    }
}
