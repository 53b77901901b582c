/*
 * Worker-thread step that onStop runs when the activity is not finishing. It saves the scene's
 * page diff unless a commit is running, then hands the scene to UnloadSceneTask on the UI thread;
 * nothing happens when no scene is loaded.
 */
package com.soldelix.bizalbum.ui.singleedit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

final class BackgroundSaveTask implements Runnable {
    final SingleEditActivity activity;

    BackgroundSaveTask(SingleEditActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LQAlbumScene al = SingleEditActivity.access$getMPresenter$p(this.activity).getAlbumScene();
        if (al != null) {
            if (!SingleEditActivity.access$getMPresenter$p(this.activity).isCommitting()) {
                this.activity.saveSceneDiff(al);
            }
            this.activity.runOnUiThread(new UnloadSceneTask(al, this));
        }
    }
}
