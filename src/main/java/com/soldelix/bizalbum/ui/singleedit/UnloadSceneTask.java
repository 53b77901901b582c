/*
 * Last step of BackgroundSaveTask, posted to the UI thread. It unloads the scene from the effect
 * view with the shared callback, pauses the view and clears the presenter's scene, so later tasks
 * see no scene and a later onStart can load it again through updateSuccess.
 */
package com.soldelix.bizalbum.ui.singleedit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

final class UnloadSceneTask implements Runnable {
    final LQAlbumScene scene;
    final BackgroundSaveTask task;

    UnloadSceneTask(LQAlbumScene scene, BackgroundSaveTask task) {
        this.scene = scene;
        this.task = task;
    }

    @Override
    public final void run() {
        SingleEditActivity.access$getMIvAvatar$p(this.task.activity).unLoadScene(this.scene, this.task.activity.effectCallback);
        SingleEditActivity.access$getMIvAvatar$p(this.task.activity).onPause();
        SingleEditActivity.access$getMPresenter$p(this.task.activity).setAlbumScene(null);
    }
}
