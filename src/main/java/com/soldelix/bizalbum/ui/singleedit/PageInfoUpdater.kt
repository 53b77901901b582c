/*
 * Persists the current page's diff on a background thread. In common mode it uses a theme-keyed
 * update, otherwise the page's own id, and then it logs the identifiers.
 */
package com.soldelix.bizalbum.ui.singleedit

import album.storage.AlbumDatabaseManager
import album.storage.PageRelationInfo
import com.winom.olog.Logger2

class PageInfoUpdater(private val pageInfo: PageRelationInfo, private val presenter: SingleEditPresenter): Runnable {
    override fun run() {
        val pageDao = AlbumDatabaseManager.INSTANCE.getPageRelationDao()
        if (presenter.common) {
            // The string template turns a null theme into the text "null" rather than passing
            // null.
            pageDao.updateThemeDiff("${pageInfo.theme}", pageInfo)
        } else {
            pageDao.updateDiffById(pageInfo)
        }
        Logger2.warn("SingleDetailPresenter", "updatePageInfoDiff iscommon=${presenter.common} theme=${pageInfo.theme} orderId= ${pageInfo.orderId} pageId= ${pageInfo.pageId}")
    }

}
