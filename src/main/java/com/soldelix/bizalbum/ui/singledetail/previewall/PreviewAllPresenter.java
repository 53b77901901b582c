/*
 * Holds the screen's mode value and the two database listeners that feed changed element and page
 * relations back to the view. The listeners are registered for event code 2 in onCreate and
 * removed in onDestroy, in each case only when the album relation database is ready.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import com.soldelix.tonot.uibase.BasePresenter;

public final class PreviewAllPresenter extends BasePresenter<PreviewAllView> {
    /**
     * Set from the edit_or_save extra, 0 by default; the activity ignores item clicks when it is
     * 1.
     */
    private int editOrSave;
    /**
     * Kept in fields so that the same instances registered in onCreate are the ones passed to
     * removeChangeListener in onDestroy.
     */
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> elementInfoListener = new ElementInfoListener<>(this);
    private final BaseDao.ChangeListener<Long, PageRelationInfo> pageInfoListener = new PageInfoListener<>(this);

    public PreviewAllPresenter(PreviewAllView view) {
        super(view);
    }

    public final int getEditOrSave() {
        return editOrSave;
    }

    public final void setEditOrSave(int editOrSave) {
        this.editOrSave = editOrSave;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlbumDatabaseManager manager = AlbumDatabaseManager.INSTANCE;
        if (manager.isAlbumRelationReady()) {
            manager.getElementRelationDao().addChangeListener(2, elementInfoListener);
            manager.getPageRelationDao().addChangeListener(2, pageInfoListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumDatabaseManager manager = AlbumDatabaseManager.INSTANCE;
        if (manager.isAlbumRelationReady()) {
            manager.getElementRelationDao().removeChangeListener(2, elementInfoListener);
            manager.getPageRelationDao().removeChangeListener(2, pageInfoListener);
        }
    }
}
