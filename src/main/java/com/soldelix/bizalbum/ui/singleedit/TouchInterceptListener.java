/*
 * Keeps the parent from intercepting touches on the effect view while a gesture is in progress.
 * For ACTION_DOWN (0) and ACTION_MOVE (2), the parent is told not to intercept, and any other
 * action gives interception back. It always returns false, so the view still handles the event
 * itself.
 */
package com.soldelix.bizalbum.ui.singleedit;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

final class TouchInterceptListener implements View.OnTouchListener {
    static final TouchInterceptListener INSTANCE = new TouchInterceptListener();

    TouchInterceptListener() {
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkNotNullExpressionValue(event, "event");
        switch (event.getAction()) {
            case 0:
            case 2:
                Intrinsics.checkNotNullExpressionValue(v, "v");
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            default:
                Intrinsics.checkNotNullExpressionValue(v, "v");
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
        }
    }
}
