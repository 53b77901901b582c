package com.soldelix.tonot.libmediaeffect.album.scene;

import com.soldelix.tonot.libmediaeffect.album.LQAlbumResBackground;
import com.winom.olog.Logger2;

public abstract class LQAlbumBackgroundImageReader {

    /**
     * Reads the path of the background image resource.
     * @param pageID ID of the page
     * @param personCount 人数
     * @return path of the background image resource for the specific page
     */
    public abstract String read(String pageID, int personCount);

    /**
     * Never returns null. An empty string means the reader gave no path or the resource failed to
     * load. Otherwise the result is the resource directory and its background file joined by '/'.
     */
    final String getImagePath(String pageID, int personCount) {
        String path = read(pageID, personCount);
        if (path == null || path.isEmpty()) {
            Logger2.e("LQAlbumBackgroundImageReader", "failed to read path " + pageID + " " + personCount);
            return "";
        }

        LQAlbumResBackground res = LQAlbumResBackground.load(path);
        if (res == null) {
            Logger2.e("LQAlbumBackgroundImageReader", "failed to decode " + path);
            return "";
        }

        return res.getPath() + '/' + res.getBackground();
    }
}
