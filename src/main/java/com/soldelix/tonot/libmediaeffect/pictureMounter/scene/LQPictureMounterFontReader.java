/*
 * Maps a font entry to an absolute file path; callers treat an empty result as the font being
 * unavailable.
 */
package com.soldelix.tonot.libmediaeffect.pictureMounter.scene;

import com.soldelix.tonot.libmediaeffect.fonts.LQFont;

public interface LQPictureMounterFontReader {
    String getAbsFontPath(LQFont font);
}
