/*
 * Encodes the given sprite's diff, then commits the album through the presenter, in that order, on
 * whichever thread runs it.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumPageSprite

class SpriteApplyTask(val sprite: LQAlbumPageSprite, val activity: MultiWorkEditActivity) : Runnable {
    override fun run() {
        activity.encodeSpriteDiff(sprite)
        activity.presenter.commitAlbum()
    }
}
