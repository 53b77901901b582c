package com.soldelix.tonot.libmediaeffect.poster.scene;

import com.soldelix.tonot.libmediaeffect.fonts.LQFont;

/**
 * Resolves fonts to absolute file paths. LQPosterScene.loadPoster treats an empty path as an error
 * and aborts the whole load.
 */
public interface LQPosterFontReader {
    /**
     * get absolutely loading font path
     * @param font font
     * @return font path
     */
    public String getAbsFontPath(LQFont font);
}
