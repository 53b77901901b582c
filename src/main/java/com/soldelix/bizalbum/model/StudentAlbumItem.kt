/*
 * Holds one child's album entry within an order, with page progress, page count and size, and
 * makes entries sortable through the sort title taken from the child's name.
 */
package com.soldelix.bizalbum.model

import com.soldelix.tonot.common.model.BaseSortItem
import com.soldelix.tonot.uibase.tools.PinyinUtils

data class StudentAlbumItem(
        val orderId: String,
        val albumId: String,
        val childId: String,
        var sheetId: String = "",
        var pageId: String = "",
        var progress: Float = -1.0f,
        var pageCount: Int = 0,
        val albumName: String,
        val width: Float,
        val height: Float) : BaseSortItem(), Comparable<StudentAlbumItem> {
    /**
     * Declared in the body, so childName is left out of the generated equals, hashCode, copy and
     * toString.
     */
    var childName: String? = null

    /**
     * A null name gives an empty sort title.
     */
    override fun getSortTitle(): String {
        return childName ?: ""
    }

    /**
     * Delegates ordering to PinyinUtils.compareBySortTitle with both items.
     */
    override fun compareTo(other: StudentAlbumItem): Int {
        return PinyinUtils.compareBySortTitle(this, other)
    }
}
