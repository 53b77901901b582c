/*
 * Keeps the parent from taking over a gesture: down and move tell it not to intercept, and any
 * other action, such as up or cancel, lifts that request. Returning false lets the view still
 * handle the event itself.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.view.MotionEvent
import android.view.View

object TouchInterceptListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> v.parent.requestDisallowInterceptTouchEvent(true)
            else -> v.parent.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }
}
