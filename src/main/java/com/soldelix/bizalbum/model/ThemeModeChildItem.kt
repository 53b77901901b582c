/*
 * Describes one child's page under a named theme, placed by position, with optional title and
 * progress.
 */
package com.soldelix.bizalbum.model

data class ThemeModeChildItem(
        val orderId: String,
        val albumId: String,
        val childId: String,
        var sheetId: String,
        var pageId: String,
        val position: Int,
        val theme: String,
        val name: String,
        var title: String? = null,
        var progress: Float = -1.0f)
