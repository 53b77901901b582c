/*
 * Runnable that unpacks a page state pair and forwards its string and flag to the view held by the
 * listener that built it.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import kotlin.Pair;

final class PageStateNotifier implements Runnable {
    final Pair statePair;
    final PageStateListener listener;

    PageStateNotifier(Pair statePair, PageStateListener pageStateListener) {
        this.statePair = statePair;
        this.listener = pageStateListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StudentModeView view = listener.view;
        if (view != null) {
            // The second value is unboxed to a boolean, so it must be non-null.
            view.onPageStateChanged((String) statePair.getFirst(), (Boolean) statePair.getSecond());
        }
    }
}
