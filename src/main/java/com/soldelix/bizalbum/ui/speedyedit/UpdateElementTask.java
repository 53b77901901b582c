/*
 * Writes one element row through the element relation DAO, then logs its order, page, element and
 * child element ids. saveElement wraps it in Observable.fromCallable, so the write runs on the io
 * scheduler. One field is used for the write and the other for the log; saveElement passes the
 * same object for both.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import com.winom.olog.Logger2;

import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;

import kotlin.Unit;

import java.util.concurrent.Callable;

final class UpdateElementTask<V> implements Callable {
    final ElementRelationInfo $elementInfo;
    final ElementRelationInfo $updateElementInfo;

    UpdateElementTask(ElementRelationInfo elementRelationInfo, ElementRelationInfo elementRelationInfo2) {
        this.$elementInfo = elementRelationInfo;
        this.$updateElementInfo = elementRelationInfo2;
    }

    public final void runUpdate() {
        AlbumDatabaseManager.INSTANCE.getElementRelationDao().updateElement(this.$updateElementInfo);
        Logger2.log("SpeedEditPresenter", "updateElement orderId= " + this.$elementInfo.getOrderId() + " pageId= " + this.$elementInfo.getPageId() + "  elementId= " + this.$elementInfo.getElementId() + " childElementId= " + this.$elementInfo.getChildElementId());
    }

    @Override
    public Object call() {
        runUpdate();
        // Returns Unit because RxJava fromCallable treats a null result as an error.
        return Unit.INSTANCE;
    }
}
