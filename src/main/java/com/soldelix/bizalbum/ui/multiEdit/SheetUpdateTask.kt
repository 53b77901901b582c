/*
 * Runnable that writes one element relation record through the element DAO when executed on a
 * thread.
 */
package com.soldelix.bizalbum.ui.multiEdit

import album.storage.AlbumDatabaseManager
import album.storage.ElementRelationInfo

class SheetUpdateTask(private val sheet: ElementRelationInfo) : Runnable {
    override fun run() {
        AlbumDatabaseManager.INSTANCE.elementRelationDao.update(sheet)
    }
}
