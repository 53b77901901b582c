/*
 * Binds album page items to numbered preview rows in a MultiType list. Each full bind sets the
 * row's page label and the progress, photo and text labels, and starts an image load sized from
 * the avatar's width and the page's aspect ratio. The layout id and version are added when the
 * page diff decodes. Clicks go to the listener by adapter position, and a bind that carries
 * payloads leaves the row unchanged.
 */
package com.soldelix.growalbum.ui.preview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldelix.memory.R
import app.album.label.AlbumViewHelper
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.util.AppUtils

import com.soldelix.bizalbum.model.SingleDetailItem
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff

import me.drakeet.multitype.ItemViewBinder

class PreviewAdapter(private val listener: OnItemClickListener) : ItemViewBinder<SingleDetailItem, PreviewAdapter.ItemViewHolder>() {
  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ItemViewHolder {
    return ItemViewHolder(inflater.inflate(R.layout.item_preview_all, parent, false))
  }

  override fun onBindViewHolder(helper: ItemViewHolder, item: SingleDetailItem) {
    // The number comes from adapterPosition plus one, so the first row reads as page 1 no matter
    // what the item holds.
    helper.pageText.text = AppUtils.getFormattedString(R.string.preview_page_index, helper.adapterPosition + 1)

    // A row without page info hides the avatar, so a recycled row does not show another page.
    helper.avatar.visibility = if (item.pageInfo != null) View.VISIBLE else View.INVISIBLE
    item.pageInfo?.let { page ->
      val sPage = page.type == 2 && page.position == 1
      AlbumViewHelper.INSTANCE.updateProgressText(helper.progressText, helper.photoText,
          helper.contentText, item.elementRelationInfos, sPage)

      // Height-to-width ratio; an 800x1200 page gives 1.5, so the bitmap is 1.5 times the view
      // width. A zero or negative dimension falls back to 1 to avoid dividing by zero.
      val ratio = if (page.width > 0 && page.height > 0) page.height / page.width.toFloat() else 1.0f
      // The requested size is the avatar's current width by that width times ratio, truncated to
      // Int; 300 px at ratio 1.5 requests 300x450.
      AlbumImageLoader.loadImage(AlbumImageRequest(helper.avatar, page.orderId, page.albumId, page.sheetId,
          page.pageId, page.userId, null, null, null, helper.avatar.width, (helper.avatar.width * ratio).toInt(), null).apply {
        // Layout id and version are taken from the unique id of the page's primary diff
        page.diff?.let { diff ->
          LQAlbumPageDiff.GenDiff(diff.toByteArray())?.let {
            LQAlbumPage.decodeUniqueID(it.primary.pageUniqueID)?.let { uniqueInfo ->
              setExtra(uniqueInfo.mLayoutId)
              setState(uniqueInfo.mLayoutVersion)
            }
          }
        }
        // The raw diff is attached even when decoding above fails, and then extra and state stay
        // unset.
        setDiff(page.diff)
      })
    }
  }

  /**
   * Only a bind with no payloads reaches the two-argument bind; any payload makes this call do
   * nothing.
   */
  override fun onBindViewHolder(helper: ItemViewHolder, item: SingleDetailItem, payloads: List<Any>) {
    if (payloads.isEmpty()) {
      super.onBindViewHolder(helper, item, payloads)
    }
  }

  inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: BaseImageView = itemView.findViewById<BaseImageView>(R.id.avatar)!!
    val pageText: TextView = itemView.findViewById<TextView>(R.id.tv_page)!!
    val contentText: TextView = itemView.findViewById<TextView>(R.id.tv_text)!!
    val photoText: TextView = itemView.findViewById<TextView>(R.id.tv_photo)!!
    val progressText: TextView = itemView.findViewById<TextView>(R.id.tv_progress)!!

    init {
      itemView.setOnClickListener {
        // A click while the row has no adapter position, such as during removal, is dropped
        // instead of reporting -1.
        if (adapterPosition != RecyclerView.NO_POSITION) {
          listener.onItemClick(adapterPosition)
        }
      }
    }
  }

  interface OnItemClickListener {
    fun onItemClick(position: Int)
  }
}
