/*
 * Runnable that writes one page relation record through the page DAO when executed.
 */
package com.soldelix.bizalbum.ui.multiEdit

import album.storage.AlbumDatabaseManager
import album.storage.PageRelationInfo

class PageUpdateTask(private val page: PageRelationInfo) : Runnable {
    override fun run() {
        AlbumDatabaseManager.INSTANCE.pageRelationDao.update(page)
    }
}
