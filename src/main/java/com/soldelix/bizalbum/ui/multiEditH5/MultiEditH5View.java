/*
 * Single callback that delivers a rendered album scene to the editing screen.
 */
package com.soldelix.bizalbum.ui.multiEditH5;

import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

public interface MultiEditH5View {

    void onRenderSceneReturn(LQAlbumScene scene);
}
