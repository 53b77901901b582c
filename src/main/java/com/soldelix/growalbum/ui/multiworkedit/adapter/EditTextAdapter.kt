/*
 * Binds EditTextItem rows in a multitype RecyclerView list. Each row shows a photo thumbnail and a
 * vertical list of text views built from the item's element relation infos, plus action buttons
 * that report to OnItemActionListener. A full bind rebuilds the text views, loads the thumbnail
 * for full-type elements and then applies selection state. Integer payloads refresh only parts of
 * the row. Selection depends on presenter.pendingIndex matching the holder's adapter position, so
 * rows must be rebound, for example with payload 0, when pendingIndex changes.
 */
package com.soldelix.growalbum.ui.multiworkedit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.bizalbum.model.EditTitleItem
import com.soldelix.bizalbum.widget.AlbumEditView
import com.soldelix.bizalbum.widget.AlbumLineView
import com.soldelix.bizalbum.widget.AlbumTextView
import com.soldelix.memory.R
import com.soldelix.growalbum.ui.multiworkedit.MultiWorkEditPresenter
import com.soldelix.libimage.BaseImageView

import album.storage.ElementRelationInfo
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import app.album.render.ElementVisibleManager
import app.util.AppUtils
import album.batch.AlbumZipUtils

import me.drakeet.multitype.ItemViewBinder

class EditTextAdapter(
    private val presenter: MultiWorkEditPresenter,
    val listener: OnItemActionListener
) : ItemViewBinder<EditTextItem, EditTextAdapter.ViewHolder>() {

    companion object {
        /**
         * Thumbnail size in pixels, 100dp converted once when the class loads; bindAvatar uses it
         * as both the width and the height of the image request.
         */
        private val ITEM_HEIGHT = AppUtils.dpToPx(100f)
    }

    /**
     * Returns the first relation info whose type the visibility manager counts as a photo type, or
     * null if there is none; bindItemState uses it to decide whether the show/hide toggle appears
     * and which icon it gets.
     */
    private fun findRelationInfo(item: EditTextItem): ElementRelationInfo? {
        item.elementRelationInfos.forEach {
            if (ElementVisibleManager.instance.isPhotoType(it.type)) {
                return it
            }
        }
        return null
    }

    /**
     * Builds the avatar request from the item's order, album, sheet and user ids plus the
     * element's page, element and child ids, at a square ITEM_HEIGHT size; the page info's diff is
     * copied onto the request before loading.
     */
    private fun bindAvatar(holder: ViewHolder, elementRelationInfo: ElementRelationInfo, item: EditTextItem) {
        val request = AlbumImageRequest(
            holder.avatar, item.orderId, item.albumId, item.sheetId, elementRelationInfo.pageId,
            item.userId, elementRelationInfo.elementId, elementRelationInfo.childElementId,
            null, ITEM_HEIGHT, ITEM_HEIGHT, null
        )
        request.diff = item.pageInfo.diff
        AlbumImageLoader.loadImage(request, false)
    }

    /**
     * A row counts as selected only when presenter.pendingIndex equals this holder's current
     * adapter position. Delete is shown only if the row is selected, has an image, layoutType is
     * not 100, the sheet is not a special template and maxPhotos is a supported type. Reset needs
     * only selection plus an image. INVISIBLE keeps the buttons' space reserved.
     */
    private fun bindItemState(holder: ViewHolder, item: EditTextItem) {
        if (presenter.pendingIndex == holder.adapterPosition && item.hasImg) {
            if (presenter.layoutType != 100 && !AlbumZipUtils.isSpecialTemplate(presenter.sheetId) && AlbumZipUtils.isSupportedType(presenter.maxPhotos)) {
                holder.deleteImage.visibility = View.VISIBLE
            } else {
                holder.deleteImage.visibility = View.INVISIBLE
            }
            holder.resetImage.visibility = View.VISIBLE
        } else {
            holder.deleteImage.visibility = View.INVISIBLE
            holder.resetImage.visibility = View.INVISIBLE
        }

        // The select marker uses GONE rather than INVISIBLE, so it takes no space on unselected
        // rows.
        holder.selectImage.visibility = if (presenter.pendingIndex == holder.adapterPosition && item.hasImg) View.VISIBLE else View.GONE
        val info = findRelationInfo(item)
        // The toggle depends on a photo-type relation info rather than on hasImg, so a selected
        // row can show it even when delete and reset are hidden.
        holder.showOrHideImage.visibility = if (presenter.pendingIndex == holder.adapterPosition && info != null) View.VISIBLE else View.INVISIBLE
        if (presenter.pendingIndex == holder.adapterPosition && info != null) {
            if (info.isHidden) {
                holder.showOrHideImage.setImageResource(R.drawable.ic_hide)
            } else {
                holder.showOrHideImage.setImageResource(R.drawable.ic_show)
            }
        }
        // A visible photo element resets the avatar to the placeholder colour; a hidden element
        // leaves whatever image the avatar already holds.
        if (info != null) {
            if (!info.isHidden) {
                holder.avatar.setImageResource(R.color.avatar_placeholder)
            }
        }
        holder.avatar.visibility = View.VISIBLE
        // The height is reset to 100dp on every bind because recycled holders may still carry the
        // 10dp height set for a previous item.
        val lp = holder.avatar.layoutParams as ConstraintLayout.LayoutParams
        lp.height = AppUtils.dpToPx(100f)
        // A negative imgCount also counts as no image. Example: an imageless item at position 3,
        // with an EditTitleItem at position 2, gets a 10dp invisible avatar; the same item
        // following another EditTextItem keeps an invisible 100dp avatar.
        if (item.imgCount < 0 || !item.hasImg) {
            // The >= 0 check keeps position 0 and NO_POSITION (-1) from indexing the adapter's
            // items.
            if (holder.adapterPosition - 1 >= 0 && getAdapter().items[holder.adapterPosition - 1] is EditTitleItem) {
                lp.height = AppUtils.dpToPx(10f)
            }
            holder.avatar.visibility = View.INVISIBLE
        }
    }

    /**
     * Full rebind: clears descLayout, then adds one view per relation info by group type, with an
     * AlbumLineView divider after each. Checks run in the order second, third, first, full, so an
     * info matching several types takes the earliest branch. Full-type infos load the avatar
     * instead of adding a view, and infos matching no type are skipped.
     */
    private fun bindElements(holder: ViewHolder, item: EditTextItem) {
        holder.descLayout.removeAllViews()
        item.elementRelationInfos.forEach {
            if (it.isSecondGroupType) {
                val textView = AlbumTextView(holder.itemView.context, it)
                textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The position is read when the click happens, not at bind time, so it
                        // follows the row after moves.
                        listener.onClickDate(holder.adapterPosition, it.childElementId, it.type)
                    }
                })
                holder.descLayout.addView(textView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            } else if (it.isThirdGroupType) {
                val textView = AlbumTextView(holder.itemView.context, it)
                textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onClickZodiacAge(holder.adapterPosition, it.childElementId, it.type)
                    }
                })
                holder.descLayout.addView(textView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            } else if (it.isFirstGroupType) {
                val textView = AlbumEditView(holder.itemView.context, it)
                textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener.onEdit(holder.adapterPosition, it)
                    }
                })
                holder.descLayout.addView(textView)
                holder.descLayout.addView(AlbumLineView(holder.itemView.context))
            } else if (it.isFullType) {
                bindAvatar(holder, it, item)
            }
        }
        // The empty text appears when no element views were added, for example when an item holds
        // only full-type infos.
        holder.emptyText.visibility = if (holder.descLayout.childCount > 0) View.GONE else View.VISIBLE
        // State is applied last, after any avatar load, so the visibility and placeholder rules
        // have the final word.
        bindItemState(holder, item)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: EditTextItem) {
        bindElements(holder, item)
    }

    /**
     * With no payloads, this falls back to the library's default full bind. Each payload is
     * handled in order: 0 reapplies state only, 1 reloads the first full-type avatar and then
     * state, 2 and 5 refresh text or edit views in place, and 3 and 4 hide or show descLayout.
     * Unknown values are ignored.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: EditTextItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads)
            return
        }
        for (value in payloads) {
            when (value) {
                1 -> {
                    for (info in item.elementRelationInfos) {
                        if (info.isFullType) {
                            bindAvatar(holder, info, item)
                            bindItemState(holder, item)
                            // Only the first full-type info is reloaded, matching the avatar set
                            // during a full bind.
                            break
                        }
                    }
                }
                2 -> {
                    // Refreshes the existing AlbumTextViews without rebuilding them; dividers and
                    // edit views fail the type check and are skipped.
                    for (i in 0..holder.descLayout.childCount) {
                        val childView = holder.descLayout.getChildAt(i)
                        if (childView is AlbumTextView) {
                            childView.refresh()
                        }
                    }
                }
                3 -> {
                    // Only visibility changes here; the child views stay attached, so payload 4
                    // restores them without a rebind.
                    holder.descLayout.visibility = View.GONE
                }
                0 -> {
                    bindItemState(holder, item)
                }
                4 -> {
                    holder.descLayout.visibility = View.VISIBLE
                }
                5 -> {
                    // Same in-place refresh as payload 2, but for AlbumEditView children only.
                    for (i in 0..holder.descLayout.childCount) {
                        val childView = holder.descLayout.getChildAt(i)
                        if (childView is AlbumEditView) {
                            childView.refresh()
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.item_multi_work_edit_text, parent, false)
        return ViewHolder(view)
    }

    /**
     * Declared inner so the click handlers can reach the adapter's listener. Each handler ignores
     * clicks while adapterPosition is NO_POSITION, as it is for a holder being removed or not yet
     * laid out.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: BaseImageView
        val descLayout: LinearLayout
        val selectImage: ImageView
        val emptyText: TextView
        val deleteImage: ImageView
        val resetImage: ImageView
        val showOrHideImage: ImageView

        init {
            avatar = itemView.findViewById<BaseImageView>(R.id.avatar)!!
            avatar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onClick(adapterPosition)
                    }
                }
            })
            descLayout = itemView.findViewById<LinearLayout>(R.id.ll_desc)!!
            val descText: TextView = itemView.findViewById<TextView>(R.id.tv_desc)!!
            emptyText = itemView.findViewById<TextView>(R.id.tv_empty_text)!!
            selectImage = itemView.findViewById<ImageView>(R.id.iv_select)!!
            deleteImage = itemView.findViewById<ImageView>(R.id.iv_delete)!!
            deleteImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onDelete(adapterPosition)
                    }
                }
            })
            resetImage = itemView.findViewById<ImageView>(R.id.iv_reset)!!
            resetImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onReset(adapterPosition)
                    }
                }
            })
            showOrHideImage = itemView.findViewById<ImageView>(R.id.iv_show_or_hide)!!
            showOrHideImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // Unlike the other callbacks, this one carries no position.
                        listener.onVisible()
                    }
                }
            })
        }
    }

    /**
     * Every positional callback receives the adapter position read at click time; the date,
     * zodiac-age and edit callbacks also identify which element in the row was tapped.
     */
    interface OnItemActionListener {

        fun onClick(position: Int)

        fun onClickZodiacAge(position: Int, id: String, type: Int)

        fun onClickDate(position: Int, id: String, type: Int)

        fun onDelete(position: Int)

        fun onReset(position: Int)

        fun onEdit(position: Int, elementRelationInfo: ElementRelationInfo)

        fun onVisible()
    }
}
