/*
 * Holds an album entry waiting to be committed, with child and album names, page progress, tip and
 * display flags, size and a state that defaults to 4.
 */
package com.soldelix.bizalbum.model

data class WaitCommitDataItem(
        val orderId: String,
        val albumId: String,
        val childId: String,
        var sheetId: String = "",
        var pageId: String = "",
        var progress: Float = -1.0f,
        var pageCount: Int = 0,
        var childName: String? = null,
        var albumName: String? = null,
        var tipState: Int = 0,
        var isShow: Boolean = false,
        val width: Float,
        val height: Float,
        var state: Int = 4) {
    /**
     * Commit flags, where zero means yes and one means no.
     */
    companion object {
        const val COMMIT_YES = 0
        const val COMMIT_NO = 1
    }
}
