/*
 * Worker-thread submit step. It saves the given scene's current page diff, then asks the presenter
 * to commit all pages, which reports back through commitSuccess or commitError.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

final class SaveSceneTask implements Runnable {

    final LQAlbumScene scene;

    final MultiEditActivity activity;

    public final void run() {
        activity.savePageDiff(scene);
        activity.getEditPresenter().commitPages();
    }

    SaveSceneTask(LQAlbumScene scene, MultiEditActivity activity) {
        this.scene = scene;
        this.activity = activity;
    }
}
