package album.image

/**
 * The H5 page render queue of [AlbumImageLoader2]: requests go through [AlbumRenderManager]'s
 * render queue, and diffs are merged by [AlbumRenderManager.encodePage] (an H5 page has no user).
 */
class ElementDiffer {

    fun enqueue(request: AlbumImageRequest) {
        AlbumRenderManager.enqueue(request)
    }

    fun clear() {
        AlbumRenderManager.clear()
    }

    fun mergeDiff(albumId: String, sheetId: String, pageId: String, elements: List<AlbumResourceItem>, diff: String?): String? {
        return AlbumRenderManager.encodePage(albumId, "", sheetId, pageId, elements, diff)
    }
}
