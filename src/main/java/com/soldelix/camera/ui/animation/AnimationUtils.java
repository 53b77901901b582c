/*
 * Static helpers: linear interpolation between two values, and the time past a duration divided by
 * a speed factor, which is zero until the duration is exceeded.
 */
package com.soldelix.camera.ui.animation;

public class AnimationUtils {

    public static float lerp(float start, float finish, float f) {
        return start + f * (finish - start);
    }

    public static float elapsedSeconds(long elapsed, long duration, float speed) {
        if (elapsed <= duration) {
            return 0;
        }
        return (float) (elapsed - duration) / speed;
    }

}
