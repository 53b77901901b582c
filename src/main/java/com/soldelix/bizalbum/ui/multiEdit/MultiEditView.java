/*
 * Callbacks a multi-page editing screen implements. Through them it receives a page update, commit
 * success with its publish tasks or commit failure, load completion, a rendered album scene, and
 * share success or failure; shareSuccess may throw UnsupportedEncodingException.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

import album.storage.PageRelationInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public interface MultiEditView {

    void updateSuccess(PageRelationInfo page);

    void commitSuccess(ArrayList<PublishTask> aList);

    void commitError();

    void loadSuccess();

    void onRenderSceneReturn(LQAlbumScene scene);

    void shareSuccess(String result, PageRelationInfo page, byte[] data, String extra) throws UnsupportedEncodingException;

    void shareError(String message);
}
