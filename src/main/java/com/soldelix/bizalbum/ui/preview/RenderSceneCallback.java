/*
 * Callback that receives the album scene a render returns.
 */
package com.soldelix.bizalbum.ui.preview;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

public interface RenderSceneCallback {
    void onRenderSceneReturn(LQAlbumScene lQAlbumScene);
}
