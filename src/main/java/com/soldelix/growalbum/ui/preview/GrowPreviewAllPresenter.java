/*
 * Keeps the preview list in step with the album database while the presenter lives. onCreate
 * registers three change listeners with code 2 on the element, page and album DAOs, and onDestroy
 * removes the same instances, so these fields must not be replaced between the two calls. Each
 * listener reloads the changed record and posts a task that passes it to the view's updateSuccess
 * or updateAlbum if a view is present when the task runs. The presenter also holds the edit mode
 * and album type that the activity sets from its intent and reads when opening the editor.
 */
package com.soldelix.growalbum.ui.preview;

import com.soldelix.tonot.uibase.BasePresenter;

import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import app.album.db.AlbumDatabaseManager;
import app.album.db.AlbumOrderDao;

import kotlin.jvm.internal.Intrinsics;

public final class GrowPreviewAllPresenter extends BasePresenter<PreviewView> {
    /**
     * The default of 4 matches the activity's fallback for a missing album_type extra; editMode
     * defaults to 0.
     */
    private int albumType = 4;
    private final BaseDao.ChangeListener<String, AlbumChildInfo> albumCallback = new BaseDao.ChangeListener<String, AlbumChildInfo>() {
        @Override
        public final void onChanged(int type, String localId, int proc) {
            AlbumOrderDao albumDao = AlbumDatabaseManager.INSTANCE.getAlbumDao();
            AlbumChildInfo albumInfo = albumDao.findByOrderId(localId);
            if (albumInfo != null) {
                GrowPreviewAllPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        PreviewView view = GrowPreviewAllPresenter.this.getView();
                        if (view != null) {
                            // The view is fetched when the task runs and checked for null, so a
                            // detached view turns the task into a no-op.
                            view.updateAlbum(localId, albumInfo.getAlbumId());
                        }
                    }
                });
            }
        }
    };
    private final BaseDao.ChangeListener<Long, ElementRelationInfo> detailInfoCallback = new SingleDetailCallback<>(this);
    private int editMode;
    private final BaseDao.ChangeListener<Long, PageRelationInfo> sheetInfoCallback = new SheetInfoCallback<>(this);

    public GrowPreviewAllPresenter(PreviewView View) {
        super(View);
        Intrinsics.checkNotNullParameter(View, "View");
    }

    private static final class SheetInfoCallback<K, T> implements BaseDao.ChangeListener<Long, PageRelationInfo> {
        final GrowPreviewAllPresenter presenter;

        SheetInfoCallback(GrowPreviewAllPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public final void onChanged(int type, Long localId, int proc) {
            PageRelationInfo sheetInfo;
            // Only change type 2 is handled; the page row is reloaded by row id, and a row id that
            // finds nothing posts no task.
            if (type == 2 && (sheetInfo = AlbumDatabaseManager.INSTANCE.getPageDao().findByRowId(localId)) != null) {
                // The task carries the loaded record and reaches the view through the callback's
                // presenter when it runs.
                presenter.postIfViewAlive(new SheetUpdateTask(sheetInfo, this));
            }
        }

        static final class SheetUpdateTask implements Runnable {
            final PageRelationInfo sheetInfo;
            final SheetInfoCallback callback;

            SheetUpdateTask(PageRelationInfo sheetInfo, SheetInfoCallback callback) {
                this.sheetInfo = sheetInfo;
                this.callback = callback;
            }

            @Override
            public final void run() {
                PreviewView view = (PreviewView) this.callback.presenter.getView();
                if (view != null) {
                    view.updateSuccess(this.sheetInfo);
                }
            }
        }
    }

    private static final class SingleDetailCallback<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
        final GrowPreviewAllPresenter presenter;

        SingleDetailCallback(GrowPreviewAllPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public final void onChanged(int type, Long localId, int proc) {
            ElementRelationInfo detailInfo;
            // Same filter as the page callback: only type 2 is handled, and a row id that finds no
            // element posts nothing.
            if (type == 2 && (detailInfo = AlbumDatabaseManager.INSTANCE.getElementDao().findByRowId(localId)) != null) {
                presenter.postIfViewAlive(new SingleDetailUpdateTask(detailInfo, this));
            }
        }

        static final class SingleDetailUpdateTask implements Runnable {
            final ElementRelationInfo detailInfo;
            final SingleDetailCallback callback;

            SingleDetailUpdateTask(ElementRelationInfo detailInfo, SingleDetailCallback callback) {
                this.detailInfo = detailInfo;
                this.callback = callback;
            }

            @Override
            public final void run() {
                PreviewView view = (PreviewView) this.callback.presenter.getView();
                if (view != null) {
                    view.updateSuccess(this.detailInfo);
                }
            }
        }
    }

    public final int getEditMode() {
        return this.editMode;
    }

    public final int getAlbumType() {
        return this.albumType;
    }

    public final void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    public final void setAlbumType(int albumType) {
        this.albumType = albumType;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlbumDatabaseManager albumDb = AlbumDatabaseManager.INSTANCE;
        // Registration happens only when the database is initialized; onDestroy removes the same
        // three listeners under the same check.
        if (albumDb.isInitialized()) {
            albumDb.getElementDao().addChangeListener(2, this.detailInfoCallback);
            albumDb.getPageDao().addChangeListener(2, this.sheetInfoCallback);
            albumDb.getAlbumDao().addChangeListener(2, this.albumCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumDatabaseManager albumDb = AlbumDatabaseManager.INSTANCE;
        if (albumDb.isInitialized()) {
            albumDb.getElementDao().removeChangeListener(2, this.detailInfoCallback);
            albumDb.getPageDao().removeChangeListener(2, this.sheetInfoCallback);
            albumDb.getAlbumDao().removeChangeListener(2, this.albumCallback);
        }
    }
}
