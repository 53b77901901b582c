/*
 * Callback that receives the item string when a scene item is clicked.
 */
package com.soldelix.tonot.libmediaeffect.album_D.scene;

@Deprecated
public interface LQAlbumSceneListener {
    void onItemClicked(String item);
}
