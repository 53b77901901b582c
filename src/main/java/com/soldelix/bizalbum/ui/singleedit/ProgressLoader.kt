/*
 * Collects the element list used to show edit progress and hands it to the view. In common mode
 * the list is every element stored for the page's theme, read from the database; otherwise it is
 * the item's cached list.
 */
package com.soldelix.bizalbum.ui.singleedit

import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import com.soldelix.bizalbum.model.SingleDetailItem
import java.util.ArrayList

class ProgressLoader(private val item: SingleDetailItem, private val presenter: SingleEditPresenter): Runnable {
    override fun run() {
        val list = ArrayList<ElementRelationInfo>()

        if (presenter.common) {
            list.addAll(AlbumDatabaseManager.INSTANCE.getElementRelationDao().findElementsByTheme("${item.pageInfo.theme}"))
        } else {
            list.addAll(item.elementRelationInfos)
        }

        // The list is handed over through postIfViewAlive, so it only reaches a view that is still
        // alive.
        presenter.postIfViewAlive {
            presenter.view?.udateProgress(list)
        }
    }
}
