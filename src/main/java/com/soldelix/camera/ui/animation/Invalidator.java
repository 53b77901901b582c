package com.soldelix.camera.ui.animation;

/**
 * Interface contract for objects that are canvas invalidation-aware.
 */
public interface Invalidator {

    /**
     * Requests a redraw. AnimationLoop forwards this at most once per pending frame.
     */
    void invalidate();

}
