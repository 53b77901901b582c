package com.soldelix.tonot.libmediaeffect.album.scene;

import com.soldelix.tonot.libmediaeffect.fonts.LQFont;

/**
 * Resolves a font to the absolute path of its file.
 */
public interface LQAlbumFontReader {

    /**
     * Gets the path of the font.
     * @param font font
     * @return the path of font
     */
    String getAbsFontPath(LQFont font);

}
