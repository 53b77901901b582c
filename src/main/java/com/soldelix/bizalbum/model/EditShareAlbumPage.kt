/*
 * Identifies an album page by three ids; width and height are left out of equals, hashCode and
 * copy.
 */
package com.soldelix.bizalbum.model

data class EditShareAlbumPage(
        val albumId: String,
        val sheetId: String,
        val pageId: String,
        var diff: String? = null){

    var width: Float = 0f
    var height: Float = 0f

}
