/*
 * Callbacks that a single-edit screen implements to receive results. It has paired success and
 * error methods for commit, load and share, plus reports for a render scene, progress and updates.
 */
package com.soldelix.bizalbum.ui.singleedit;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.libmediaeffect.album_D.scene.LQAlbumScene;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public interface SingleEditView {
    void commitError();

    void commitSuccess(ArrayList<PublishTask> tasks);

    void loadError();

    void loadSuccess(String result, int index);

    void onRenderSceneReturn(LQAlbumScene scene);

    void shareError(String message);

    /**
     * Declares UnsupportedEncodingException, so whoever calls it must catch or rethrow that
     * exception.
     */
    void shareSuccess(String text, PageRelationInfo pageRelationInfo, byte[] bytes, String extra) throws UnsupportedEncodingException;

    void udateProgress(ArrayList<ElementRelationInfo> elementRelationInfos);

    void updateSuccess(PageRelationInfo pageRelationInfo);
}
