/*
 * Loads each published album page into a row's image. The request combines the order and album IDs
 * given to the adapter with the item's sheet, page and user IDs, and it is sized to the image
 * view. When the item has a diff string, its UTF-8 bytes are parsed into a page diff. The primary
 * page's unique ID is then decoded to set the request's layout ID and version.
 */
package com.soldelix.bizteacher.ui.upload.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.soldelix.bizgroup.model.PublishAlbumItem
import com.soldelix.memory.R
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff

import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest

class UploadDetailAlbumAdapter constructor(mData: MutableList<PublishAlbumItem>,
                                           private val mOrderId: String, private val mAlbumId: String)
    : BaseQuickAdapter<PublishAlbumItem, BaseViewHolder>(R.layout.tch_item_publish_detail_album, mData) {

    override fun convert(helper: BaseViewHolder, item: PublishAlbumItem) {
        helper.run {
            val imageView = this.getView<BaseImageView>(R.id.avatar)
            // Cleared first so a recycled row does not show the previous page while the new one
            // loads.
            imageView.setImageBitmap(null)
            item.run {

                val request = AlbumImageRequest(imageView, mOrderId, mAlbumId, sheetId, pageId,
                        userId ?: "", "", "", null, imageView.width, imageView.height, null)
                request.setDiff(diff)
                diff?.let {
                    val lqAlbumPageDiff = LQAlbumPageDiff.GenDiff(it.toByteArray(Charsets.UTF_8))
                    // If either parse step returns null, the request keeps only the raw diff.
                    if (lqAlbumPageDiff != null) {
                        val mLQAlbumPageDiffInfo = LQAlbumPage.decodeUniqueID(lqAlbumPageDiff.getPrimary().getPageUniqueID())
                        if (mLQAlbumPageDiffInfo != null) {
                            request.extra = mLQAlbumPageDiffInfo.mLayoutId
                            request.state = mLQAlbumPageDiffInfo.mLayoutVersion
                        }
                    }
                }

                AlbumImageLoader.loadImage(request, true)
            }
        }
    }
}
