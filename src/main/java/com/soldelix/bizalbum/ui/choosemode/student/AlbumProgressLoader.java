/*
 * Callable that fills one student album item's progress with the edited ratio stored for its order
 * id, so the database read can run off the main thread.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import com.soldelix.bizalbum.model.StudentAlbumItem;

import album.storage.AlbumDatabaseManager;

import java.util.concurrent.Callable;

final class AlbumProgressLoader<V> implements Callable<Boolean> {
    final StudentAlbumItem item;

    AlbumProgressLoader(StudentAlbumItem studentAlbumItem) {
        this.item = studentAlbumItem;
    }

    @Override // java.util.concurrent.Callable
    public final Boolean call() {
        // The item is changed in place, and callers read getProgress afterwards; the returned true
        // only signals completion.
        this.item.setProgress(AlbumDatabaseManager.INSTANCE.getElementRelationDao().getEditedRatioByOrder(this.item.getOrderId()));
        return true;
    }
}
