/*
 * Builds the page list for loadPages. It reads every page row for the item's order and album,
 * passing the child id as the user, and copies them into a new ArrayList so the iterator can
 * remove from it. Pages of type 2 at position 1 are then dropped. Example: type-2 pages at
 * positions 0, 1 and 2 leave positions 0 and 2.
 */
package com.soldelix.growalbum.ui.copy;

import com.soldelix.bizalbum.model.StudentAlbumItem;

import app.album.db.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

final class LoadPagesCallable<V> implements Callable<ArrayList<PageRelationInfo>> {
    final StudentAlbumItem item;

    LoadPagesCallable(StudentAlbumItem studentAlbumItem) {
        this.item = studentAlbumItem;
    }

    @Override
    public final ArrayList<PageRelationInfo> call() {
        PageRelationDao pageDao = AlbumDatabaseManager.INSTANCE.getPageDao();
        ArrayList<PageRelationInfo> arrayList = new ArrayList<>(
                pageDao.findByOrderUserAlbum(this.item.getOrderId(), this.item.getChildId(), this.item.getAlbumId()));
        Iterator<PageRelationInfo> it = arrayList.iterator();
        while (it.hasNext()) {
            PageRelationInfo pageRelationInfo = it.next();
            // drop the page at position 1 of type-2 sheets
            if (pageRelationInfo.getType() == 2 && pageRelationInfo.getPosition() == 1) {
                it.remove();
            }
        }
        return arrayList;
    }
}
