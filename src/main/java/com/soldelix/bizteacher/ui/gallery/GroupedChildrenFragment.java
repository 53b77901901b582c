/*
 * Builds a fragment whose view is a GroupedChildrenView. newInstance packs its two long arguments
 * into the fragment's argument bundle under the keys "start" and "end".
 */
package com.soldelix.bizteacher.ui.gallery;

import android.os.Bundle;

import com.soldelix.tonot.uibase.mvx.fragment.MvxFragment;

public class GroupedChildrenFragment extends MvxFragment<GroupedChildrenView> {
    public static GroupedChildrenFragment newInstance(long range1, long range2) {
        GroupedChildrenFragment fragment = new GroupedChildrenFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("start", range1);
        bundle.putLong("end", range2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected GroupedChildrenView createMvxView() {
        return new GroupedChildrenView(getContext());
    }
}
