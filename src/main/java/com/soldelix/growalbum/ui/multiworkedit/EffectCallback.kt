/*
 * Receives effect-engine callbacks for the edit activity; of the four callbacks, only onLoad does
 * anything.
 */
package com.soldelix.growalbum.ui.multiworkedit

import com.soldelix.tonot.libmediaeffect.LQEffectControl

class EffectCallback(val activity: MultiWorkEditActivity) : LQEffectControl.EffectListener {
    override fun onExportBegin() {
    }

    /**
     * Runs whatever the result is, so a failed load also closes the loading dialog and clears
     * nextToLast.
     */
    override fun onLoad(result: Boolean) {
        activity.dismissLoadingDialog()
        activity.nextToLast.set(false)
    }

    override fun onUnload(result: Boolean) {
    }

    override fun onExportEnd(result: Int) {
    }
}
