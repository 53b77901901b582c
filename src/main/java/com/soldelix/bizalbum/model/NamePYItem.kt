/*
 * Sortable name entry whose sort title is its name, or an empty string when the name is null.
 * Ordering is delegated to PinyinUtils.compareBySortTitle.
 */
package com.soldelix.bizalbum.model

import com.soldelix.tonot.common.model.BaseSortItem
import com.soldelix.tonot.uibase.tools.PinyinUtils

data class NamePYItem(
        val id: String,
        var name: String? = null
): BaseSortItem(), Comparable<NamePYItem> {
    override fun getSortTitle(): String {
        return name?:""
    }

    override fun compareTo(other: NamePYItem): Int {
        return PinyinUtils.compareBySortTitle(this, other)
    }
}
