/*
 * Background half of a page switch: encodes the current sprite's diff, if there is a sprite, then
 * posts PageSwitchDoneTask.
 */
package com.soldelix.growalbum.ui.multiworkedit

class PageSwitchTask(val activity: MultiWorkEditActivity, val next: Boolean) : Runnable {
    override fun run() {
        val sprite = activity.presenter.pageSprite
        sprite?.let {
            activity.encodeSpriteDiff(it)
        }
        // Posted even without a sprite, so the index still moves.
        activity.runOnUiThread(PageSwitchDoneTask(this))
    }
}
