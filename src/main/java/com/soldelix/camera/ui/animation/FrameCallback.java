package com.soldelix.camera.ui.animation;

import android.graphics.Canvas;

/**
 * An abstract representation of an entity which is driven
 * by an {@link AnimationLoop}.
 */
public interface FrameCallback {

    /**
     * Determines whether this frame callback is currently "active". Only active callbacks are
     * notified of new frames.
     * @return whether this frame callback is currently "active"
     */
    boolean isActive();

    /**
     * Notification of a new animation frame at the "wall clock" frame time and a "delta clock" frame time.
     * @param frameTime the "wall clock" frame time
     * @param dt delta time
     * @param canvas canvas object provided by the callback requester
     */
    void doFrame(long frameTime, long dt, Canvas canvas);

}
