/*
 * Worker-thread step of opening a preview. It encodes the page sprite's diff as UTF-8 text, stores
 * it on the item and posts PreviewOpenTask. If there is no album scene, it posts
 * PreviewOpenFailTask instead.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.text.TextUtils
import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff

class PreviewSaveTask(val listener: PreviewClickListener, val item: SingleDetailItem) : Runnable {
    override fun run() {
        // The elvis operator binds to the runOnUiThread call, so the fallback is posted and the
        // method returns only when albumScene is null.
        listener.activity.presenter.albumScene ?: listener.activity.runOnUiThread(
                PreviewOpenFailTask(this))
                .also { return }
        // If a scene exists but there is no sprite, nothing opens.
        val sprite = listener.activity.presenter.pageSprite ?: return
        var diff: LQAlbumPageDiff? = null
        try {
            diff = sprite.diff()
            var bytes = diff?.encode()
            if (null != bytes) {
                val diffResult = bytes.toString(Charsets.UTF_8)
                // A null or empty encoding opens nothing and leaves the item unchanged.
                if (!TextUtils.isEmpty(diffResult)) {
                    // Set before PreviewOpenTask runs, because that task reads pageInfo.diff.
                    item.pageInfo.state = 1
                    item.pageInfo.diff = diffResult
                    listener.activity.runOnUiThread(PreviewOpenTask(this))
                }
            }
        } finally {
            // The native diff is released even if encode throws.
            diff?.release()
        }
    }
}
