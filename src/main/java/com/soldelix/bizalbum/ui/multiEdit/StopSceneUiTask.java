/*
 * UI-thread end of a stop. It unloads the given scene from the effect view with the shared load
 * listener, pauses the view and clears the presenter's scene. Until a new render arrives, edits
 * see no scene and show the failure toast.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

final class StopSceneUiTask implements Runnable {
    final LQAlbumScene scene;

    final StopSceneTask task;

    public final void run() {
        task.activity.mIvAvatar.unLoadScene(scene, task.activity.effectListener);
        task.activity.mIvAvatar.onPause();
        task.activity.getEditPresenter().setScene(null);
    }

    StopSceneUiTask(LQAlbumScene scene, StopSceneTask task) {
        this.scene = scene;
        this.task = task;
    }
}
