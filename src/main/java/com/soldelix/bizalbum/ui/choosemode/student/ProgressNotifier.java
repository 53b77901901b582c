/*
 * Runnable that delivers one element relation row and its order's synced flag to the view captured
 * by the originating listener.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import album.storage.ElementRelationInfo;

final class ProgressNotifier implements Runnable {
    final ElementRelationInfo info;
    final ProgressListener listener;
    final boolean synced;

    ProgressNotifier(ElementRelationInfo info, ProgressListener listener, boolean synced) {
        this.info = info;
        this.listener = listener;
        this.synced = synced;
    }

    @Override // java.lang.Runnable
    public final void run() {
        StudentModeView view = listener.view;
        // The view is the reference passed to the presenter's constructor, and it is checked only
        // for null.
        if (view != null) {
            view.onProgressChanged(this.info, this.synced);
        }
    }
}
