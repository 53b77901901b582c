/*
 * Background step before an unload: saves the sprite diff unless a commit is in progress, then
 * posts SceneUnloadTask with the scene it captured.
 */
package com.soldelix.growalbum.ui.multiworkedit

class SceneUpdateTask(val activity: MultiWorkEditActivity) : Runnable {
    override fun run() {
        // With no scene there is nothing to unload, so nothing is posted.
        val scene = activity.presenter.albumScene ?: return
        val sprite = activity.presenter.pageSprite
        if (sprite != null && !activity.presenter.commiting) {
            activity.encodeSpriteDiff(sprite)
        }
        activity.runOnUiThread(SceneUnloadTask(scene, this))
    }
}
