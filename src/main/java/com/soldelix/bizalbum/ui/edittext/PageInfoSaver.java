/*
 * Runnable that writes one page's diff when savePageInfo runs it on a ThreadManager thread. In
 * common mode it updates the diff by theme with updateThemeDiff, otherwise only this page by its
 * id.
 */
package com.soldelix.bizalbum.ui.edittext;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

final class PageInfoSaver implements Runnable {
    final PageRelationInfo info;
    final EditTextPresenter presenter;
    final String theme;

    PageInfoSaver(PageRelationInfo info, EditTextPresenter presenter, String theme) {
        this.info = info;
        this.presenter = presenter;
        this.theme = theme;
    }

    @Override
    public final void run() {
        PageRelationDao pageRelationDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao();
        if (this.presenter.getCommon()) {
            pageRelationDao.updateThemeDiff(this.theme, this.info);
        } else {
            pageRelationDao.updateDiffById(this.info);
        }
    }
}
