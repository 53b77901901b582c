/*
 * Run on a ThreadManager worker by savePageInfo. It writes the page's diff by id through the page
 * relation DAO, then logs the page's theme, order id and page id.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import com.winom.olog.Logger2;

import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationInfo;

final class UpdatePageTask implements Runnable {
    final PageRelationInfo $pageInfo;

    UpdatePageTask(PageRelationInfo pageRelationInfo) {
        this.$pageInfo = pageRelationInfo;
    }

    @Override
    public final void run() {
        AlbumDatabaseManager.INSTANCE.getPageRelationDao().updateDiffById(this.$pageInfo);
        Logger2.log("SpeedEditPresenter", "updatePageInfoDiff  theme=" + this.$pageInfo.getTheme() + " orderId= " + this.$pageInfo.getOrderId() + " pageId= " + this.$pageInfo.getPageId());
    }
}
