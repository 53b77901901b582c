/*
 * Delivers a looked-up page state to the view, passing only the pair's string part to
 * onPageStateChanged. The boolean part is dropped, and nothing happens without a view.
 */
package com.soldelix.growalbum.ui.copy;

import kotlin.Pair;

final class PageStateRunnable implements Runnable {
    final Pair state;
    final PageStateListener listener;

    PageStateRunnable(Pair state, PageStateListener listener) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CopyView view = (CopyView) this.listener.presenter.getView();
        if (view != null) {
            view.onPageStateChanged((String) this.state.getFirst());
        }
    }
}
