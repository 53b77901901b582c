package com.soldelix.bizalbum.ui.choosemode.student;

import g.l_2;

final class PageStateNotifier implements Runnable {
    final l_2 statePair;
    final PageStateListener listener;

    PageStateNotifier(l_2 statePair, PageStateListener pageStateListener) {
        this.statePair = statePair;
        this.listener = pageStateListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StudentModeView view = listener.view;
        if (view != null) {
            // The first element is cast to String as the id and the second to Boolean. A null
            // Boolean would throw when unboxed to the boolean parameter.
            view.onPageStateChanged((String) statePair.c(), (Boolean) statePair.d());
        }
    }
}
