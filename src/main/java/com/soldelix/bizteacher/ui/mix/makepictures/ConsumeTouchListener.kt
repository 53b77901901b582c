package com.soldelix.bizteacher.ui.mix.makepictures

import android.view.MotionEvent
import android.view.View

// Swallows every touch so the loading overlay blocks the views beneath it
internal object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true even for DOWN makes this view receive the whole gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
