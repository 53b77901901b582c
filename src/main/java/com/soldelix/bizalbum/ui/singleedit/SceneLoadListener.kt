/*
 * Turns the effect library's asynchronous scene load into a blocking wait. onLoad stores the
 * success flag before releasing the latch, so the waiting thread reads a value that is already
 * set.
 */
package com.soldelix.bizalbum.ui.singleedit

import com.soldelix.tonot.libmediaeffect.LQEffectControl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SceneLoadListener(private val loaded: AtomicBoolean, private val latch: CountDownLatch): LQEffectControl.EffectListener {
    override fun onLoad(success: Boolean) {
        loaded.set(success)
        latch.countDown()
    }

    override fun onUnload(success: Boolean) {

    }

    override fun onExportBegin() {

    }

    override fun onExportEnd(resultCode: Int) {

    }
}
