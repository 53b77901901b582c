/*
 * Hands one reloaded element row to the SpeedEditView, reaching the presenter through the
 * ProgressListener that posted it. The view is looked up again when the runnable runs, because it
 * may be gone by then.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import album.storage.ElementRelationInfo;

final class ProgressRunnable implements Runnable {
    final ElementRelationInfo $elementInfo;
    final ProgressListener this$0;

    ProgressRunnable(ElementRelationInfo elementRelationInfo, ProgressListener progressListener) {
        this.$elementInfo = elementRelationInfo;
        this.this$0 = progressListener;
    }

    @Override
    public final void run() {
        SpeedEditView speedEditView = this.this$0.this$0.getView();
        if (speedEditView != null) {
            speedEditView.onProgressChanged(this.$elementInfo);
        }
    }
}
