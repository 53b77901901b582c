/*
 * Worker-thread half of a page move. It saves the scene's current diff onto the page being left,
 * then posts PageChangeUiTask so the index moves on the UI thread.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

final class PageChangeTask implements Runnable {

    final MultiEditActivity activity;

    final boolean forward;

    public final void run() {
        LQAlbumScene scene = activity.getEditPresenter().getScene();
        if (scene != null) {
            activity.savePageDiff(scene);
        }

        activity.runOnUiThread(new PageChangeUiTask(this));
    }

    PageChangeTask(MultiEditActivity activity, boolean forward) {
        this.activity = activity;
        this.forward = forward;
    }
}
