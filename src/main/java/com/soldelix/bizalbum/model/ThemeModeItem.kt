/*
 * Groups child items and common elements under one theme; equality compares only isCommon and
 * theme.
 */
package com.soldelix.bizalbum.model

data class ThemeModeItem(val isCommon: Boolean, var theme: String) {
    var name: String = ""
    var progress: Float = -1f
    var items: MutableList<ThemeModeChildItem> = mutableListOf()
    val commonElements = mutableListOf<CommonElement>()
}
