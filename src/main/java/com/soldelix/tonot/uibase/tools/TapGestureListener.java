package com.soldelix.tonot.uibase.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards single and double taps to a callback.
 */
public class TapGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private TapCallback callback;
    private GestureDetector detector;

    public TapGestureListener(Context context, TapCallback callback){
        detector = new GestureDetector(context,this);
        detector.setOnDoubleTapListener(this);
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down keeps the gesture alive; otherwise the detector would report no
        // taps.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Runs for each event of the second tap (down, move, up), so the callback fires only on
        // the up event.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            callback.onDoubleTapped();
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Runs on every tap release, including the first tap of a double tap, before any double
        // tap is recognised.
        callback.onSingleTapped();
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public interface TapCallback {
        void onDoubleTapped();

        void onSingleTapped();
    }
}
