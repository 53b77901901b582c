/*
 * Shows single-work page items in a BaseQuickAdapter list and loads each page image through a
 * deferred Runnable kept as a view tag. A full bind and a payload of 0 both go through loadAvatar,
 * while other payload values are ignored. loadAvatar cancels any pending load and clears the
 * bitmap, then posts a fresh AvatarLoader.
 */
package com.soldelix.growalbum.ui.singlework

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import album.storage.PageRelationInfo
import com.soldelix.memory.R
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest

import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff

class SingleWorkAdapter(mData: List<SingleDetailItem>)
  : BaseQuickAdapter<SingleDetailItem, BaseViewHolder>(R.layout.item_single_work, mData) {

  override fun convert(helper: BaseViewHolder, item: SingleDetailItem) {
    loadAvatar(helper, item)
  }

  override fun convertPayloads(helper: BaseViewHolder, item: SingleDetailItem, payloads: MutableList<Any>) {
    if (payloads.isEmpty()) {
      super.convertPayloads(helper, item, payloads)
      return
    }
    payloads.forEach { payload ->
      if (payload == 0) {
        loadAvatar(helper, item)
      }
    }
  }

  private fun loadAvatar(helper: BaseViewHolder, item: SingleDetailItem) {
    val avatar = helper.getView<BaseImageView>(R.id.avatar)
    (avatar.getTag(R.id.avatar) as? Runnable)?.let { avatar.removeCallbacks(it) }
    avatar.setTag(R.id.avatar, null)
    avatar.setImageBitmap(null)
    // An item without pageInfo ends with an empty image and no tag.
    item.pageInfo?.let { pageInfo ->
      val loader = AvatarLoader(pageInfo, avatar)
      avatar.setTag(R.id.avatar, loader)
      // Posting runs the loader later from the view's queue, so avatar.width is read after the
      // bind rather than during it.
      avatar.post(loader)
    }
  }

  private class AvatarLoader(private val pageInfo: PageRelationInfo,
                             private val avatar: BaseImageView) : Runnable {
    override fun run() {
      // Height-to-width ratio, or 1 when either side is not positive; an 800x1200 page shown 300
      // px wide requests 300x450.
      val ratio = if (pageInfo.width > 0 && pageInfo.height > 0) pageInfo.height / pageInfo.width.toFloat() else 1.0f
      AlbumImageLoader.loadImage(AlbumImageRequest(avatar, pageInfo.orderId, pageInfo.albumId, pageInfo.sheetId, pageInfo.pageId, pageInfo.userId, null, null, null, avatar.width, (avatar.width * ratio).toInt(), null).apply {
        setDiff(pageInfo.diff)
        // Layout id and version are taken from the unique id of the page's primary diff
        pageInfo.diff?.let { diff ->
          LQAlbumPageDiff.GenDiff(diff.toByteArray())?.let {
            LQAlbumPage.decodeUniqueID(it.primary.pageUniqueID)?.let { uniqueInfo ->
              setExtra(uniqueInfo.mLayoutId)
              setState(uniqueInfo.mLayoutVersion)
            }
          }
        }
      })
    }
  }
}
