/*
 * Writes one edited element back to the element relation table as a background call. The
 * presenter's common flag picks between a theme-keyed update and an update of the element's own
 * row, and the call then logs the identifiers involved.
 */
package com.soldelix.bizalbum.ui.singleedit

import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo
import com.winom.olog.Logger2
import java.util.concurrent.Callable

class ElementUpdater(private val element: ElementRelationInfo, private val presenter: SingleEditPresenter, private val theme: String): Callable<Unit> {
    override fun call() {
        val elementDao = AlbumDatabaseManager.INSTANCE.getElementRelationDao()
        // In common mode the change is stored under the theme: full-type elements get their file
        // info written and other elements are only marked edited.
        if (presenter.common) {
            if (element.isFullType) {
                elementDao.updateFileInfo(theme, element)
            } else {
                elementDao.markEdited(theme, element)
            }
        } else {
            elementDao.update(element)
        }
        Logger2.warn("SingleDetailPresenter", "updateElement iscommon=${presenter.common}" +
                " theme=$theme" +
                " orderId= ${element.orderId}" +
                " pageId= ${element.pageId}" +
                "  elementId= ${element.elementId}" +
                " childElementId= ${element.childElementId}")
    }
}
