/*
 * Callbacks that QuickCopyPresenter uses to report load results, apply outcome, element progress
 * and page-state changes; loadDataFinish receives null when loading album data fails.
 */
package com.soldelix.bizalbum.ui.quickcopy;

import com.soldelix.bizalbum.model.StudentAlbumItem;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.List;

/**
 * View for QuickCopy
 */
public interface QuickCopyView {
    void loadDataFinish(List<StudentAlbumItem> items);

    void loadApplyDataFinish(List<StudentAlbumItem> items);

    void onProgressChanged(ElementRelationInfo info);

    void onPageStateChanged(String pageId);

    void applyFail();

    void applySuccess();

    void loadPageSuccess(List<PageRelationInfo> items);

    void loadPageFail();
}
