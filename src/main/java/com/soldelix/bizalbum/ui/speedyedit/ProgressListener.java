/*
 * Forwards changed element rows to the presenter's view. onChanged acts only when the presenter is
 * in realtime mode and mask is 2. It then reloads the row by id and posts a ProgressRunnable
 * through postIfViewAlive; a row that is no longer found is dropped.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import app.data.base.BaseDao;

final class ProgressListener<K, T> implements BaseDao.ChangeListener<Long, ElementRelationInfo> {
    final SpeedEditPresenter this$0;

    ProgressListener(SpeedEditPresenter speedEditPresenter) {
        this.this$0 = speedEditPresenter;
    }

    @Override
    public final void onChanged(int mask, Long rowId, int what) {
        if (this.this$0.getRealtime() && mask == 2) {
            ElementRelationInfo elementInfo = AlbumDatabaseManager.INSTANCE.getElementRelationDao().findByRowId(rowId);
            if (elementInfo != null) {
                this.this$0.postIfViewAlive(new ProgressRunnable(elementInfo, this));
            }
        }
    }
}
