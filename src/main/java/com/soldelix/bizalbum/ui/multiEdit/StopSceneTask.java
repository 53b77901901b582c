/*
 * Started from onStop when the activity is not finishing. With no scene it does nothing. Otherwise
 * it reads the shared scene once and hands that same object to StopSceneUiTask, which unloads it
 * even if the presenter's scene changes in between.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

// ---------------------------------------------------------------------------
// StopSceneTask：onStop 且未结束时，未提交则保存 diff，然后在 UI 线程卸载场景
// ---------------------------------------------------------------------------
final class StopSceneTask implements Runnable {

    final MultiEditActivity activity;

    public final void run() {
        LQAlbumScene scene = activity.getEditPresenter().getScene();
        if (scene != null) {
            if (!activity.getEditPresenter().isCommitting()) {
                activity.savePageDiff(scene);
            }

            activity.runOnUiThread(new StopSceneUiTask(scene, this));
        }
    }

    StopSceneTask(MultiEditActivity activity) {
        this.activity = activity;
    }
}
