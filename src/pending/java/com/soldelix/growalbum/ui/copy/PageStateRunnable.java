package com.soldelix.growalbum.ui.copy;

import g.l_2;

/**
 * Delivers the state read by PageStateListener to the view if it is still attached when this runs.
 */
final class PageStateRunnable implements Runnable {
    final l_2 state;
    final PageStateListener listener;

    PageStateRunnable(l_2 state, PageStateListener listener) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CopyView view = (CopyView) this.listener.presenter.getView();
        if (view != null) {
            view.onPageStateChanged((String) this.state.c());
        }
    }
}
