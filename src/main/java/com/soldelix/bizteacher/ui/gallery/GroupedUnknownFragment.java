/*
 * Hosts a GroupedUnknownView as its MVX view, built with the fragment's current context.
 */
package com.soldelix.bizteacher.ui.gallery;

import com.soldelix.tonot.uibase.mvx.fragment.MvxFragment;

public class GroupedUnknownFragment extends MvxFragment<GroupedUnknownView> {
    @Override
    protected GroupedUnknownView createMvxView() {
        return new GroupedUnknownView(getContext());
    }
}
