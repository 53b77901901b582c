/*
 * Callbacks an implementer receives for the outcome of loading, scene rendering, visibility
 * toggling, diff lookup, photo reset, count modification, commit, and page or word updates;
 * several of these operations report through a separate success method and error method.
 */
package com.soldelix.growalbum.ui.multiworkedit;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene;

import album.storage.PageRelationInfo;

public interface MultiWorkEditView {
    void loadSuccess();

    void onRenderSceneReturn(LQAlbumScene mAlbumScene, SingleDetailItem item);

    void visibleOrGoneSuccess(boolean show);

    void visibleOrGoneError(boolean error);

    void getDiffSuccess(EditTextItem scenePaint);

    void getDiffError();

    void resetPhotoSuccess();

    void resetPhotoError();

    void modifyCountSuccess(boolean hasVersionInfo, boolean modifyFail);

    void modifyCountError(boolean hasVersionInfo);

    void commitSuccess(boolean sendInvite);

    void commitError();

    void updateSuccess(PageRelationInfo pageInfo);

    void updateWordSuccess(boolean show);
}
