/*
 * Shows album pages in a RecyclerView and lets the user pick pages one by one or all at once. The
 * public selectedItems list holds the selection and is shared by the bind methods and the click
 * listeners set up in ViewHolder. A click edits that list, then posts payload 0 so the payload
 * overload redraws only the check icon, the cover visibility and the select-all label. Only row 0
 * shows that label, so every selection change also refreshes row 0. Tapping a visible cover opens
 * the page preview.
 */
package com.soldelix.growalbum.ui.copy.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resource2.DrawableRes
import app.resource2.IdRes
import app.resource2.LayoutRes
import app.resource2.ResourceIds
import app.album.render.AlbumImageLoader
import app.album.render.AlbumImageRequest
import album.storage.PageRelationInfo
import app.statistics.EventTracker
import app.util.AppUtils
import com.soldelix.growalbum.ui.preview.GrowPreViewActivity
import com.soldelix.libimage.BaseImageView
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.uibase.adapter.ItemListAdapter
import kotlin.math.roundToInt

class QuickSelectAdapter : ItemListAdapter<PageRelationInfo, QuickSelectAdapter.ViewHolder>() {
    /**
     * Membership is tested with contains, remove and containsAll, so it follows PageRelationInfo
     * equality rather than list position.
     */
    val selectedItems = arrayListOf<PageRelationInfo>()
    /**
     * Half of the screen width left after 100dp is taken off, for example (1080 px − 300 px at
     * density 3) / 2 = 390 px.
     */
    private val itemSize = ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100f)) / 2f).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = getInflater(parent.context).inflate(LayoutRes.item_choose_page, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Only the first row carries the select-all label.
        holder.selectText.visibility = if (position == 0) View.VISIBLE else View.GONE
        holder.selectText.text = AppUtils.getString2(if (allSelected()) ResourceIds.cancel_select_all else ResourceIds.select_all)
        val page = getItem(position)
        // Keeps the page's aspect ratio, so a ratio of 1.5 at width 390 gives a height of 585.
        val itemHeight = (itemSize * (page.height / page.width)).roundToInt()
        val request = AlbumImageRequest(
            holder.coverView, page.orderId, page.albumId, page.sheetId, page.pageId, page.userId, null, null, null, itemSize, itemHeight, null)
        // When the page has diff bytes that parse to a primary diff with a decodable unique ID,
        // the layout id and version are copied onto the request; otherwise extra and state stay
        // unset.
        page.diff?.apply {
            val diff = LQAlbumPageDiff.GenDiff(toByteArray())?.primary ?: return@apply
            LQAlbumPage.decodeUniqueID(diff.pageUniqueID)?.apply {
                request.extra = mLayoutId
                request.state = mLayoutVersion
            }
        }
        request.diff = page.diff
        AlbumImageLoader.loadImage(request)
        holder.nameText.text = AppUtils.getFormattedString(ResourceIds.page_number, position + 1)
        // A selected page shows the selected check drawable and a visible cover; an unselected one
        // shows the normal check and a hidden cover.
        if (selectedItems.contains(page)) {
            holder.checkIcon.setBackgroundResource(DrawableRes.check_selected)
            holder.coverView.visibility = View.VISIBLE
        } else {
            holder.checkIcon.setBackgroundResource(DrawableRes.check_normal)
            holder.coverView.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        // An empty payload list means a full rebind, so the call is passed to the superclass
        // overload.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        for (payload in payloads) {
            // Payload 0 refreshes only the selection state
            if (payload == 0) {
                holder.selectText.text = AppUtils.getString2(if (allSelected()) ResourceIds.cancel_select_all else ResourceIds.select_all)
                val page = getItem(position)
                if (selectedItems.contains(page)) {
                    holder.checkIcon.setBackgroundResource(DrawableRes.check_selected)
                    holder.coverView.visibility = View.VISIBLE
                } else {
                    holder.checkIcon.setBackgroundResource(DrawableRes.check_normal)
                    holder.coverView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * This is false for an empty list. Because it uses containsAll, duplicate or extra entries in
     * selectedItems do not change the result.
     */
    private fun allSelected(): Boolean = itemCount > 0 && selectedItems.containsAll(getItems())

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val selectText: TextView = view.findViewById<TextView>(IdRes.tv_select)!!
        val nameText: TextView = view.findViewById<TextView>(IdRes.tv_name)!!
        val checkIcon: ImageView = view.findViewById<ImageView>(IdRes.iv_check)!!
        val coverView: BaseImageView = view.findViewById<BaseImageView>(IdRes.cover)!!

        init {
            itemView.setOnClickListener {
                EventTracker.reportUmengEvent("AlbumQuickSelectPage")
                // This skips clicks on a holder that has no adapter position, for example one
                // being removed.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val page = getItem(adapterPosition)
                if (selectedItems.contains(page)) {
                    selectedItems.remove(page)
                    coverView.visibility = View.GONE
                } else {
                    selectedItems.add(page)
                    coverView.visibility = View.VISIBLE
                }
                // Payload 0 redraws just the tapped row's selection. Row 0 is also refreshed so
                // its select-all label matches the new state.
                notifyItemChanged(adapterPosition, 0)
                notifyItemChanged(0, 0)
            }
            selectText.setOnClickListener {
                EventTracker.reportUmengEvent("AlbumQuickSelectPageAll")
                // The toggle action follows whether every page is already selected.
                if (allSelected()) {
                    selectText.text = AppUtils.getString2(ResourceIds.select_all)
                    selectedItems.clear()
                } else {
                    selectText.text = AppUtils.getString2(ResourceIds.cancel_select_all)
                    // The list is cleared before addAll so that pages already selected are not
                    // added twice.
                    selectedItems.clear()
                    selectedItems.addAll(getItems())
                }
                // This redraws the selection state of every row, including the label on row 0.
                notifyItemRangeChanged(0, itemCount, 0)
            }
            coverView.setOnClickListener {
                // The preview gets the page's identifiers and its diff.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = getItem(adapterPosition)
                itemView.context.startActivity(
                    GrowPreViewActivity.newIntent(
                        itemView.context, item.orderId, item.sheetId, item.albumId, item.userId,
                        item.pageId, item.diff
                    )
                )
            }
        }
    }
}
