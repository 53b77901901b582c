/*
 * Tracks whether an Animator has started and not been cancelled, and hands each end to the
 * subclass's onEnd.
 */
package com.soldelix.tonot.circularprogressbar;

import android.animation.Animator;

abstract class AnimatorStateListener implements Animator.AnimatorListener {

    private boolean running = false;
    private boolean cancelled = false;

    public boolean isRunning() {
        return running && !cancelled;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        cancelled = true;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        cancelled = false;
        running = true;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // onEnd runs before running is cleared, so isRunning() called inside onEnd still reports
        // true unless the animation was cancelled.
        onEnd(animator);
        running = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    protected abstract void onEnd(Animator animator);
}
