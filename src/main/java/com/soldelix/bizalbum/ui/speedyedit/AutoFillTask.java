/*
 * Re-encodes one page's diff for autoFillPhotos in SpeedEditPresenter, in the same way as
 * AutoApplyTask except that -2 is the last argument to encodePage. A null result clears the shared
 * flag and leaves the diff unchanged. In either case the page goes into the shared Vector and the
 * permit is returned last, so the caller's final acquire can complete.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import com.soldelix.bizalbum.model.RetainUpdateItem;

import album.image.AlbumRenderManager;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

final class AutoFillTask implements Runnable {
    final Semaphore $semaphore;
    final RetainUpdateItem $item;
    final AtomicBoolean $ab;
    final Vector $vector;

    AutoFillTask(Semaphore semaphore, RetainUpdateItem retainUpdateItem, AtomicBoolean atomicBoolean, Vector vector) {
        this.$semaphore = semaphore;
        this.$item = retainUpdateItem;
        this.$ab = atomicBoolean;
        this.$vector = vector;
    }

    @Override
    public final void run() {
        String encodePage = AlbumRenderManager.INSTANCE.encodePage(this.$item.getPageInfo().getAlbumId(), this.$item.getPageInfo().getUserId(), this.$item.getPageInfo().getSheetId(), this.$item.getPageInfo().getPageId(), this.$item.getList(), this.$item.getPageInfo().getDiff(), true, -2);
        if (encodePage == null) {
            this.$ab.set(false);
        } else {
            this.$item.getPageInfo().setDiff(encodePage);
        }
        this.$vector.add(this.$item.getPageInfo());
        this.$semaphore.release();
    }
}
