/*
 * Callbacks through which the results of batch-edit operations reach the screen. Most operations
 * report as a success and error pair: loading the item list, toggling visibility, changing a
 * count, resetting a photo and fetching a text difference. Resource and word updates, page updates
 * and per-element progress also come back here.
 */
package com.soldelix.growalbum.ui.batchedit;

import com.soldelix.bizalbum.model.EditTextItem;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public interface BatchEditView {
    void loadSuccess(List<Object> list);

    void loadError();

    void getUsedListSuccess();

    void visibleOrGoneSuccess(boolean visible);

    void visibleOrGoneError(boolean visible);

    void modifyCountSuccess(boolean increase, int count, boolean changed);

    void modifyCountError(boolean increase);

    void resetPhotoSuccess();

    void resetPhotoError();

    void getDiffSuccess(EditTextItem editTextItem);

    void getDiffError();

    void setResourceSuccess(boolean changed);

    void updateWordSuccess(boolean changed);

    void updateSuccess(PageRelationInfo pageRelationInfo);

    void onProgressChanged(ElementRelationInfo albumElementInfo);
}
