package com.soldelix.camera.ui.animation;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that handles managing animations. drawFrame() will notify all active
 * animations of an update, using the time of the given Clock.
 */
public class AnimationLoop implements Invalidator {

    private final Invalidator invalidator;
    private final Clock clock;
    /**
     * drawFrame iterates this list, so adding or removing callbacks from inside doFrame throws
     * ConcurrentModificationException.
     */
    public final List<FrameCallback> callbacks = new ArrayList<FrameCallback>();

    private boolean pendingInvalidate = false;
    private boolean inFrame = false;
    private long lastFrameTime = 0;
    private long frameTime = 0;

    /**
     * Constructor for AnimationLoop class.  Takes an invalidator and clock object.
     * @param invalidator invalidator - used to defer technical invalidation of animators until the
     *                    visual view refresh occurs
     * @param clock the clock
     */
    public AnimationLoop(Invalidator invalidator, Clock clock) {
        this.invalidator = invalidator;
        this.clock = clock;
    }

    /**
     * Animate the frame. While we are in a method, we set a boolean so that other invalidate()
     * calls will get deferred until the next frame. When we get to the end of the frame, if there
     * are not pending invalidates, we reset the lastFrameTime so that there's not a jump on the
     * first frame when animation restarts. This ensures that for the first frame after the
     * invalidate(), time doesn't just "continue" from the last frame.
     * @param canvas input canvas used for drawing
     */
    public void drawFrame(Canvas canvas) {
        // While inFrame is set, invalidate() only records a request, so callbacks asking for the
        // next frame don't trigger an immediate redraw.
        inFrame = true;
        pendingInvalidate = false;

        frameTime = clock.now();
        // lastFrameTime is 0 initially and -1 after an idle frame, so the first frame after a
        // restart gets dt 0.
        if (lastFrameTime <= 0) {
            lastFrameTime = frameTime;
        }
        final long dt = frameTime - lastFrameTime;

        lastFrameTime = frameTime;
        for (FrameCallback callback : callbacks) {
            if (callback.isActive()) {
                callback.doFrame(frameTime, dt, canvas);
            }
        }

        // If a callback asked for another frame, the next one is scheduled. Otherwise -1 marks the
        // loop idle, so time doesn't jump when animation resumes.
        if (pendingInvalidate) {
            invalidator.invalidate();
        } else {
            lastFrameTime = -1;
        }

        inFrame = false;
    }

    /**
     * Get the frame time of the current or most recent frame. Inside a frame this is the time of
     * that frame, with a pending invalidate it is the time the invalidate was requested, otherwise
     * the current clock time.
     * @return the current or most recent frame time
     */
    public long getFrameTime() {
        return inFrame ? frameTime
                : pendingInvalidate ? lastFrameTime
                : clock.now();
    }

    @Override
    public void invalidate() {
        // Outside a frame, only the first request reaches the wrapped invalidator. It also stamps
        // lastFrameTime, so the next frame's dt counts from this request.
        if (!inFrame && !pendingInvalidate) {
            invalidator.invalidate();
            lastFrameTime = clock.now();
        }
        pendingInvalidate = true;
    }

}
