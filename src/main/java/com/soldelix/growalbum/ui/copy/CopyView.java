/*
 * Callbacks the copy presenter makes on its screen: the loaded source pages, the lists of albums
 * to choose from, the outcome of a copy, and live element-progress and page-state updates.
 */
package com.soldelix.growalbum.ui.copy;

import com.soldelix.bizalbum.model.StudentAlbumItem;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

public interface CopyView {
    void applyFail();

    void applySuccess();

    void loadApplyDataFinish(List<StudentAlbumItem> list);

    void loadDataFinish(List<StudentAlbumItem> list);

    void loadPageFail();

    void loadPageSuccess(List<PageRelationInfo> list);

    void onPageStateChanged(String state);

    void onProgressChanged(ElementRelationInfo elementRelationInfo);
}
