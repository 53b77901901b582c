/*
 * UI-thread teardown: closes the loading dialog, unloads the scene from mIvAvatar, pauses it, and
 * then clears the presenter's scene and sprite.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene

class SceneUnloadTask(val scene: LQAlbumScene, val task: SceneUpdateTask) : Runnable {
    override fun run() {
        task.activity.dismissLoadingDialog()
        task.activity.mIvAvatar.unLoadScene(scene, task.activity.sceneListener)
        task.activity.mIvAvatar.onPause()
        task.activity.presenter.albumScene = null
        task.activity.presenter.pageSprite = null
    }
}
