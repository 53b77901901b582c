/*
 * Easing curve that maps a progress value forward and maps outputs back through its inverse.
 */
package com.soldelix.camera.ui.animation;

public interface Interpolator2 {
    float getInverse(float input);

    float getInterpolation(float input);
}
