/*
 * Turns the asynchronous effect load into a blocking wait: onLoad stores the result in the shared
 * flag and releases the latch, so a waiting thread can read it.
 */
package com.soldelix.bizalbum.ui.multiEdit

import com.soldelix.tonot.libmediaeffect.LQEffectControl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class EffectLoadLatchListener(private val loaded: AtomicBoolean, private val latch: CountDownLatch) : LQEffectControl.EffectListener {
    override fun onLoad(success: Boolean) {
        // Set before countDown, so a thread released from await sees this value.
        loaded.set(success)
        latch.countDown()
    }

    override fun onUnload(success: Boolean) {}
    override fun onExportBegin() {}
    override fun onExportEnd(status: Int) {}
}
