package com.soldelix.growalbum.ui.home;

import album.storage.ElementRelationDao;
import app.album.db.AlbumDatabaseManager;
import app.album.render.AlbumBuilder;

import java.util.concurrent.Callable;

// Stores the edited ratio of the item's order, read from the database, on the item.
final class LoadItemStateCallable<V> implements Callable<Boolean> {
    final AlbumBuilder item;

    LoadItemStateCallable(AlbumBuilder builder) {
        this.item = builder;
    }

    @Override
    public final Boolean call() {
        ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
        AlbumBuilder builder = this.item;
        String orderId = builder.getOrderId();
        // Runs on the io scheduler and writes the ratio onto the item itself. The result is always
        // true, and the subscriber ignores it.
        builder.setScale(elementDao.getEditedRatioForOrder(orderId));
        return Boolean.valueOf(true);
    }
}
