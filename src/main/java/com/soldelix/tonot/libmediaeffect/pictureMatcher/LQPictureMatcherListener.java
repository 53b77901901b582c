/*
 * Callback receiving matching progress as current and total counts.
 */
package com.soldelix.tonot.libmediaeffect.pictureMatcher;

public interface LQPictureMatcherListener{
    void onProcess(int current, int total);
}
